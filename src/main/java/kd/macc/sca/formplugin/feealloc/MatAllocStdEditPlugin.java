/*
 * Drives the edit form of a material allocation standard bill: it takes the accounting org from
 * the opening parameters, shows or hides the manufacturing-org field and the advconap2 process
 * area, keeps per-row material and material-group fields mutually exclusive, and narrows each
 * registered lookup list with filters built from the org, app number and row values. The row
 * editability rule lives in changeFileEnableStatus, which afterBindData, afterDoOperation (new
 * rows) and propertyChanged call for either allocentry or allocpentry. The page cache carries the
 * bill number from binding to save, and the current cost-center id from isMaterialSelect to
 * getMaterialFilter. Imported rows get the app number stamped and are cancelled when they name a
 * manufacturing org for an org without multi-factory.
 */
package kd.macc.sca.formplugin.feealloc;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.FillBatchHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Registers itself as the before-F7 listener on each lookup control, so a single beforeF7Select
 * dispatches by property name.
 */
public class MatAllocStdEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String ACCTORG = "org";

    private static final String COST_ACCOUNT = "costaccount";

    /**
     * Toolbar item key that itemClick maps to batch filling the costdriver column of allocentry.
     */
    public static final String BATCHFILL = "batchfillentry";

    /**
     * Toolbar item key that itemClick maps to batch filling the processcostdriver column of
     * allocpentry.
     */
    public static final String BATCH_FILL_PROCESS_ENTRY = "batchfillpentry";

    /**
     * Runs before binding, so the org from an orgId custom param is already in the model when
     * afterBindData reads org.id for its multi-factory and process-cost checks; the effective and
     * expiry dates are made read-only on every open.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final String acctOrg = (String) formShowParameter.getCustomParam("orgId");
        if (acctOrg != null) {
            this.getModel().setValue("org", acctOrg);
        }
        this.getView().setEnable(Boolean.FALSE, new String[]{"effectdate"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"expdate"});
    }

    /**
     * Applies the per-app layout, caches billno, sets manuorg visibility from the org and per-row
     * editability, then for apps other than pct shows the process area by the cost account or,
     * failing that, the org. Order matters: allocentry rows must already be bound before their
     * editability is set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 项目产成品配额分配标准时，隐藏工序相关控件
        String appNum = this.getView().getFormShowParameter().getAppId();
        if ("pct".equals(appNum)) {
            this.getView().setFormTitle(ResManager.getLocaleString("共耗物料分配标准", "MatAllocStdEditPlugin_6", "macc-sca-form"));
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("allocentry");
            // An empty id means the bill has not been saved yet; only row 0 gets the ",project,"
            // dimension, and only when the entry already has rows.
            if (CadEmptyUtils.isEmpty((Long) this.getModel().getValue("id")) && entry != null && !entry.isEmpty()) {
                this.getModel().setValue("allocdim", ",project,", 0);
            }
            this.getView().setVisible(false, new String[]{"advconap2"});
            // Process rows are cleared as well as hidden, so a pct bill carries no allocpentry
            // data.
            this.getModel().deleteEntryData("allocpentry");
        }
        String billno = this.getModel().getDataEntity().getString("billno");
        // beforeItemClick restores this cached value on bar_save when the billno field has been
        // emptied.
        this.getPageCache().put("billno", billno);

        // 处理生产组织和核算组织
        Object org = this.getModel().getDataEntity().getLong("org.id");
        // The manufacturing-org field is both enabled and shown only when the accounting org runs
        // multiple factories; otherwise it is disabled and hidden together.
        if (org != null && OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(org)))) {
            this.getView().setEnable(Boolean.valueOf(true), new String[] {"manuorg"});
            this.getView().setVisible(true, new String[] {"manuorg"});
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[] {"manuorg"});
            this.getView().setVisible(false, new String[] {"manuorg"});
        }

        // 给分录字段设置单据体是否可编辑状态
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("allocentry");
        // Each existing allocentry row gets the same editability rule that propertyChanged applies
        // on edit, so a reloaded bill looks the same as when it was filled in.
        if (!CadEmptyUtils.isEmpty(entryentity)) {
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject row = entryentity.get(i);
                DynamicObject material = row.getDynamicObject("bmaterial");
                DynamicObject materialgroup = row.getDynamicObject("materialgroup");
                // 选择物料时物料分组不可编辑，物料版本和辅助属性按物料设置；选择物料分组时物料不可编辑
                changeFileEnableStatus(i, material, materialgroup);
            }
        }

        // 工序类型字段按参数设置controlAp是否可见
        if (!"pct".equals(this.getAppnum())) {
            Long costAccountId = this.getModel().getDataEntity().getLong("costaccount.id");
            boolean enableProcessCost = false;
            // With no cost account chosen, the process-cost flag comes from the org under the
            // "aca" app; otherwise it comes from the cost account itself.
            if (CadEmptyUtils.isEmpty(costAccountId)) {
                // 如果当前的成本账户为空，需要根据核算组织判断是否启用工序成本
                enableProcessCost = ProcessCostHelper.isOrgEnableProcessCost(Long.parseLong(String.valueOf(org)), "aca");
            } else {
                enableProcessCost = ProcessCostHelper.isEnableProcessCost(costAccountId);
            }
            // The same flag drives the process area here and in propertyChanged when costaccount
            // changes, so both paths show it under the same condition.
            this.getView().setVisible(enableProcessCost, new String[]{"advconap2"});
            if (enableProcessCost) {
                // 给工序分录字段设置单据体是否可编辑状态
                DynamicObjectCollection processEntryEntity = this.getModel().getEntryEntity("allocpentry");
                if (!CadEmptyUtils.isEmpty(processEntryEntity)) {
                    for (int i = 0; i < processEntryEntity.size(); i++) {
                        DynamicObject row = processEntryEntity.get(i);
                        DynamicObject material = row.getDynamicObject("pmaterial");
                        DynamicObject materialgroup = row.getDynamicObject("pmaterialgroup");
                        // Passing true makes changeFileEnableStatus work on the p-prefixed
                        // process-entry fields instead of the allocentry ones.
                        changeFileEnableStatus(i, material, materialgroup, true);
                    }
                }
            }
        }
    }

    /**
     * Stores the opening app id in appnum; getAppnum reads it later to pick the pct branches and
     * to filter cost drivers by app.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String appId = fsp.getAppId();
        this.getModel().setValue("appnum", appId);
    }

    /**
     * Gives a loaded bill a fixed default material group standard when none is set, so the
     * materialgroup lookups, which require a standard, can open. setDataChanged(false) keeps that
     * default from marking the bill as modified.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        final DynamicObject value = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        if (value == null || value.getLong("id") == 0) {
            this.getModel().setValue("materialgroupstandard", 730148448254487552L);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * Both advanced-container toolbars get item-click listeners so itemClick receives the
     * batch-fill keys. Only material is checked for null before its listener is added; each other
     * control is cast and used directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap2"});

        BasedataEdit costcenter = (BasedataEdit) this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit) this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit costdriver = (BasedataEdit) this.getControl("costdriver");
        costdriver.addBeforeF7SelectListener(this);

        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);

        // 物料&物料版本&物料分组 过滤条件
        BasedataEdit bmaterial = (BasedataEdit) this.getControl("bmaterial");
        bmaterial.addBeforeF7SelectListener(this);
        BasedataEdit matversion = (BasedataEdit) this.getControl("matversion");
        matversion.addBeforeF7SelectListener(this);
        BasedataEdit materialgroup = (BasedataEdit) this.getControl("materialgroup");
        materialgroup.addBeforeF7SelectListener(this);

        // 工序物料&工序物料版本&工序物料分组 过滤条件
        BasedataEdit processMaterial = (BasedataEdit) this.getControl("pmaterial");
        processMaterial.addBeforeF7SelectListener(this);
        BasedataEdit processMatVersion = (BasedataEdit) this.getControl("pmatversion");
        processMatVersion.addBeforeF7SelectListener(this);
        BasedataEdit processMaterialGroup = (BasedataEdit) this.getControl("pmaterialgroup");
        processMaterialGroup.addBeforeF7SelectListener(this);

        // 工序动因字段添加F7过滤
        BasedataEdit processCostDriver = (BasedataEdit) this.getControl("processcostdriver");
        processCostDriver.addBeforeF7SelectListener(this);
    }

    /**
     * Each handler either appends filters to qFilters, taken from the list's filter parameter, or
     * shows a tip and cancels the event so the lookup list does not open. Keys without a case pass
     * through unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        switch (key) {
            case "manuorg":
                handleManuorgF7(evt, qFilters);
                break;
            case "costcenter":
                handleCostcenterF7(evt, qFilters);
                break;
            case "material":
                handleMaterialF7(evt, param, qFilters);
                break;
            case "costdriver":
                handleCostdriverF7(qFilters);
                break;
            case "bmaterial":
                handleBmaterialF7(evt, qFilters);
                break;
            case "matversion":
                handleMatversionF7(evt, qFilters);
                break;
            case "materialgroup":
                handleMaterialgroupF7(evt, qFilters);
                break;
            case "costaccount":
                handleCostaccountF7(evt, param, filterParameter);
                break;
            case "pmaterial":
                handlePmaterialF7(evt, qFilters);
                break;
            case "pmatversion":
                handlePmatversionF7(evt, qFilters);
                break;
            case "pmaterialgroup":
                handlePmaterialgroupF7(evt, qFilters);
                break;
            case "processcostdriver":
                handleProcesscostdriverF7(qFilters);
                break;
            default:
                break;
        }
    }

    /**
     * Offers only the manufacturing orgs that the user may access under the chosen accounting org
     * for this bill entity, minus the one already selected. Without an accounting org the lookup
     * is cancelled.
     */
    private void handleManuorgF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        if (createorg != null) {
            List<Long> manuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) createorg.getPkValue(), getBillEntityId());
            DynamicObject nowOrg = (DynamicObject) getModel().getValue("manuorg");
            if (!ObjectUtils.isEmpty(nowOrg) && !CollectionUtils.isEmpty(manuOrgs)) {
                // The cast to Long makes this call List.remove(Object), which drops the matching
                // id, rather than remove(int), which would drop an element at that index.
                manuOrgs.remove((Long) nowOrg.getPkValue());
            }
            qFilters.add(new QFilter("id", "in", manuOrgs));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }

    }

    /**
     * Limits cost centers to the chosen accounting org; apps other than pct also require orgduty
     * 4. Without an org the lookup is cancelled.
     */
    private void handleCostcenterF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        if (createorg == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        qFilters.add(new QFilter("accountorg", "=", createorg.getPkValue()));
        if (!"pct".equals(getAppnum())) {
            //按组织职能过滤成本中心
            qFilters.add(new QFilter("orgduty", "=", 4L));
        }
    }


    /**
     * isMaterialSelect must run first: it caches the current row's cost-center id, which
     * getMaterialFilter reads to build the product filters.
     */
    private void handleMaterialF7(BeforeF7SelectEvent evt, ListShowParameter param, List<QFilter> qFilters) {
        boolean canSelect = isMaterialSelect();
        if (!canSelect) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择分配标准分录中成本中心不为空的一条分录。", "MatAllocStdEditPlugin_1",
                            "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }
        QFilter[] filters = getMaterialFilter();
        // The isShowAllNoOrg custom param is passed to the list as the string "true".
        param.setCustomParam("isShowAllNoOrg", "true");
        qFilters.addAll(Arrays.asList(filters));
    }

    /**
     * Shows only cost drivers of the bill's app and leaves out four fixed driver ids.
     */
    private void handleCostdriverF7(List<QFilter> qFilters) {
        QFilter appnumFilter = new QFilter("appnum", "=", this.getAppnum());
        qFilters.add(appnumFilter);
        Set<Long> joinSideCostDriverIds = Sets.newHashSet(2249495155810073600L, 2249495530143195136L,
                2249492240567345152L, 2249492609573822464L);
        qFilters.add(new QFilter("id", "not in", joinSideCostDriverIds));
    }

    /**
     * Scopes the row material lookup to bd_material base data visible to the accounting org, using
     * the platform's base-data filter for that org id.
     */
    private void handleBmaterialF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        if(createorg != null){
            QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
            qFilters.add(qfMat);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Restricts versions to the material on the same row, taken from evt.getRow(); a row with no
     * material cancels the lookup with a tip.
     */
    private void handleMatversionF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        int row = evt.getRow();
        DynamicObject materialDy = (DynamicObject) this.getModel().getValue("bmaterial", row);
        if (materialDy != null) {
            qFilters.add(new QFilter("material", "=", materialDy.getPkValue()));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择填写物料编码。", "MatAllocStdEditPlugin_2", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Requires both an accounting org and a material group standard; each missing one gets its own
     * tip and a cancel. The group filter comes from the bd service getGroupByOrgs for bd_material
     * and this single org, and a second filter keeps only groups under the chosen standard.
     */
    private void handleMaterialgroupF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        if (createorg == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        } else if (materialGroupStandard == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择物料分类标准。", "MatAllocStdEditPlugin_5", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        List<Long> orgList = new ArrayList<Long>();
        orgList.add((Long) createorg.getLong("id"));
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, null, true});
        qFilters.add(serviceResponse);
        // 增加物料分类标准过滤
        qFilters.add(new QFilter("standard", "=", materialGroupStandard.getPkValue()));
    }


    /**
     * Builds an id-in filter from the cost accounts enabled for the org and app, skipping any that
     * is a group or crop group cost account and also has isEliminPrice set. For example, enabled
     * set {A, B} where B is a group account with isEliminPrice true gives "id in [A]".
     */
    private void handleCostaccountF7(BeforeF7SelectEvent evt, ListShowParameter param, ListFilterParameter filterParameter) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先填写核算组织。", "MatAllocStdEditPlugin_4", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 设置只显示启用的成本账户
        QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(org.getLong("id"), null,
                this.getView().getFormShowParameter().getAppId());
        enabledCostAccountIdsFilter.getValue();
        // The enabled-account filter value arrives as a Set of ids or a single Long; for any other
        // type costAccountList stays empty and the filter becomes "id in" an empty list.
        Object filterValue = enabledCostAccountIdsFilter.getValue();
        List<Long> costAccountList = new ArrayList<>(10);
        // 根据启用成本账户过滤条件的值组装
        if (filterValue instanceof Set) {
            Set<Long> cosuAccounts = (Set<Long>) filterValue;
            for (Long costAccountId : cosuAccounts) {
                if ((GroupCostHelper.isGroupCostAccount(costAccountId) ||
                        GroupCostHelper.isCropGroupCostAccount(costAccountId)) &&
                        GroupCostHelper.isEliminPrice(costAccountId)) {
                    continue;
                }
                costAccountList.add(costAccountId);
            }
        } else if (filterValue instanceof Long) {
            Long costAccountId = (Long) filterValue;
            // A single account is added first and removed again when the group or crop-group and
            // isEliminPrice test holds, leaving an empty list in that case.
            costAccountList.add(costAccountId);
            //集团成本账户或者集团农业成本账户，且isEliminPrice为真时不显示
            if ((GroupCostHelper.isGroupCostAccount(costAccountId) ||
                    GroupCostHelper.isCropGroupCostAccount(costAccountId)) &&
                    GroupCostHelper.isEliminPrice(costAccountId)) {
                costAccountList.remove(costAccountId);
            }
        }
        List<QFilter> qFilters = filterParameter.getQFilters();
        qFilters.add(new QFilter("id", "in", costAccountList));
    }

    /**
     * Same org-scoped bd_material filter as handleBmaterialF7, applied to the process-entry
     * material.
     */
    private void handlePmaterialF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        if(createorg != null){
            QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
            qFilters.add(qfMat);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Restricts process-entry versions to the pmaterial on the same row; with no pmaterial the
     * lookup is cancelled with a tip.
     */
    private void handlePmatversionF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        int row = evt.getRow();
        DynamicObject materialDy = (DynamicObject) this.getModel().getValue("pmaterial", row);
        if (materialDy != null) {
            qFilters.add(new QFilter("material", "=", materialDy.getPkValue()));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择填写物料编码。", "MatAllocStdEditPlugin_2", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Mirrors handleMaterialgroupF7 for pmaterialgroup: org and standard are required, then the
     * service group filter and the standard filter are both added.
     */
    private void handlePmaterialgroupF7(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        if (createorg == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择核算组织。", "MatAllocStdEditPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        } else if (materialGroupStandard == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择物料分类标准。", "MatAllocStdEditPlugin_5", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        List<Long> orgList = new ArrayList<Long>();
        orgList.add((Long) createorg.getLong("id"));
        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, null, true});
        qFilters.add(serviceResponse);
        // 增加物料分类标准过滤
        qFilters.add(new QFilter("standard", "=", materialGroupStandard.getPkValue()));
    }

    /**
     * Process cost drivers must match the bill's app and have processsettings equal to "OPRNO".
     */
    private void handleProcesscostdriverF7(List<QFilter> qFilters) {
        QFilter appNumFilter = new QFilter("appnum", "=", this.getAppnum());
        QFilter processFilter = new QFilter("processsettings", "=", "OPRNO");
        qFilters.add(appNumFilter);
        qFilters.add(processFilter);
    }

    /**
     * The data entity type name serves as the bill identifier for the permission lookup in
     * handleManuorgF7.
     */
    protected String getBillEntityId() {
        // 返回单据标识
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 排除分配标准分录中已选择的数据
     *
     * @param qFilters
     * @param f7Key
     */
    private void setF7QFilter(List<QFilter> qFilters, String f7Key) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("allocentry");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        Set<Long> existsSet = new HashSet<>(8);
        entryentity.forEach(r -> {
            DynamicObject matDyn = r.getDynamicObject(f7Key);
            if (matDyn != null) {
                existsSet.add(matDyn.getLong("id"));
            }
        });
        if (existsSet.size() >= 1) {
            qFilters.add(new QFilter("id", "not in", existsSet));
        }
    }

    /**
     * Routes the two batch-fill toolbar keys to FillBatchHelper.batchFill, passing the view, the
     * entry key and the driver column for that entry; other items fall through to the default
     * case.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BATCHFILL:
                FillBatchHelper.batchFill(this.getView(), "allocentry", new String[]{"costdriver"});
                break;
            case BATCH_FILL_PROCESS_ENTRY:
                FillBatchHelper.batchFill(this.getView(), "allocpentry", new String[]{"processcostdriver"});
                break;
            default:
                break;
        }
    }

    /**
     * Stamps each import row with the current app number, then looks up the org by its number.
     * When that org exists, has no multi-factory and the row carries a non-empty manuorg number,
     * the row is cancelled with a message. For example, org X without multi-factory plus manuorg
     * "M1" is rejected; the same row without manuorg passes.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
        String orgNumber = ((JSONObject) sourceData.get("org")).getString("number");
        String manuOrgNumber = "";
        // manuorg is optional in the source data; when absent, the empty string makes the
        // multi-factory check pass.
        if (sourceData.get("manuorg") != null) {
            manuOrgNumber = ((JSONObject) sourceData.get("manuorg")).getString("number");
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",
                new QFilter[] {new QFilter("number", "=", orgNumber)});
        String msg = null;
        if (org != null && !OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))
                && !CadEmptyUtils.isEmpty(manuOrgNumber)) {
            msg = ResManager.loadKDString("当前核算组织未启用多工厂，生产组织不可录。", "MatAllocStdEditPlugin_3", "macc-sca-form",
                    new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
        }
    }

    /**
     * On bar_save, a blank billno is refilled from the value cached in afterBindData before the
     * save runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
                final Object billno = this.getModel().getValue("billno");
                if (billno == null || CadEmptyUtils.isEmpty(billno.toString())) {
                    this.getModel().setValue("billno", this.getPageCache().get("billno"));
                }
                break;

        }
    }

    /**
     * Offers only materials of cost objects under the cached cost center, excluding those already
     * in productsubentry. For example, cost objects give {M1, M2, M3} and productsubentry holds
     * M2, so the list shows M1 and M3.
     */
    private QFilter[] getMaterialFilter() {
        String costcentid = this.getPageCache().get("currentcostcentid");
        DynamicObjectCollection products = QueryServiceHelper.query("cad_costobject", "material",
                new QFilter[]{new QFilter("costcenter", "=", CadEmptyUtils.isEmpty(costcentid) ? 0L : Long.parseLong(costcentid))});
        List<Object> ids = new ArrayList<>();
        List<Object> existIds = new ArrayList<>();
        products.forEach(e -> {
            ids.add(e.get("material"));
        });
        int entryRowCount = this.getModel().getEntryRowCount("productsubentry");
        // Reads the material field at each productsubentry row index and collects the ids already
        // chosen for the not-in filter.
        for (int row = 0; row < entryRowCount; row++) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
            if (material != null) {
                existIds.add(material.getPkValue());
            }
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter existFilter = new QFilter("id", "not in", existIds);
        return new QFilter[]{idFilter, existFilter};
    }

    /**
     * Returns whether the current allocentry row has a cost center, and as a side effect caches
     * that center's id for getMaterialFilter; when the row has none, the cache keeps its earlier
     * value.
     */
    private boolean isMaterialSelect() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("allocentry");
        DynamicObject costcenter = (DynamicObject) this.getModel().getValue("costcenter", currentRowIndex);
        if (costcenter == null) {
            return false;
        }
        this.getPageCache().put("currentcostcentid", costcenter.getString("id"));
        return true;
    }

    /**
     * Reads the app number stored by afterCreateNewData or by import; it returns null when neither
     * has set it.
     */
    private String getAppnum() {
        return (String) this.getModel().getValue("appnum");
    }

    /**
     * audit and unaudit refresh the view so the form reloads after those operations. A new
     * allocentry or allocpentry row gets the editability rule at once, and a pct allocentry row
     * also defaults to the ",project," dimension. A negative current row index means there is no
     * row, so nothing is done.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "audit":
            case "unaudit":
                this.getView().invokeOperation("refresh");
                break;
            case "newentry":
                int i = this.getModel().getEntryCurrentRowIndex("allocentry");
                if (i < 0) {
                    return;
                }
                DynamicObject material = (DynamicObject) this.getModel().getValue("bmaterial", i);
                DynamicObject materialgroup = (DynamicObject) this.getModel().getValue("materialgroup", i);
                changeFileEnableStatus(i, material, materialgroup);
                // 项目产成品配额分配时，共耗物料分配维度默认为项目维度
                if ("pct".equals(getAppnum())) {
                    this.getModel().setValue("allocdim", ",project,", i);
                }
                break;
            case "newpentry":
                int index = this.getModel().getEntryCurrentRowIndex("allocpentry");
                if (index < 0) {
                    return;
                }
                DynamicObject processMaterial = (DynamicObject) this.getModel().getValue("pmaterial", index);
                DynamicObject processMaterialGroup = (DynamicObject) this.getModel().getValue("pmaterialgroup", index);
                changeFileEnableStatus(index, processMaterial, processMaterialGroup, true);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first item of the change set is read for the new value and row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "costaccount":
                boolean enableProcessCost = false;
                // The same flag rule as afterBindData: take it from the new cost account, or from
                // the org under "aca" when the account was cleared; with neither, the process area
                // is treated as off.
                if (newValue != null) {
                    Long costAccountId = ((DynamicObject)newValue).getLong("id");
                    enableProcessCost = ProcessCostHelper.isEnableProcessCost(costAccountId);
                } else {
                    DynamicObject org = (DynamicObject) getModel().getValue("org");
                    if (org != null) {
                        enableProcessCost = ProcessCostHelper.isOrgEnableProcessCost(org.getLong("id"), "aca");
                    }
                }
                if (!"pct".equals(getAppnum())) {
                    this.getView().setVisible(enableProcessCost, new String[]{"advconap2"});
                    // Process rows are deleted when process cost is off, so hidden allocpentry
                    // data is not saved with the bill.
                    if (!enableProcessCost) {
                        this.getModel().deleteEntryData("allocpentry");
                    }
                }
                break;
            // productsubentry materials were offered for the previous cost center by
            // getMaterialFilter, so changing the center clears them.
            case "costcenter":
                DynamicObjectCollection productsubentry = this.getModel().getEntryEntity("productsubentry");
                if (productsubentry.size() > 0) {
                    this.getModel().deleteEntryData("productsubentry");
                }
                break;
            // A chosen material locks materialgroup and enables version and auxiliary property by
            // the material's own flags; clearing it reopens materialgroup and leaves both
            // disabled. matversion and auxpty are reset in either case because they belonged to
            // the previous material.
            case "bmaterial":
                Boolean flag=false;
                Boolean isenablematerialversion=false;
                //先判断是否存在数据
                if (newValue != null) {
                    DynamicObject materialData = (DynamicObject) newValue;
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"materialgroup"});
                    isenablematerialversion=materialData.getBoolean("isenablematerialversion");
                    flag=materialData.getBoolean("isuseauxpty");
                }else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"materialgroup"});
                }
                this.getModel().setValue("matversion", null, rowIndex);
                this.getModel().setValue("auxpty", null, rowIndex);
                getView().setEnable(flag, rowIndex, new String[]{"auxpty"});
                getView().setEnable(isenablematerialversion, rowIndex, new String[]{"matversion"});
                break;
            // After locking or unlocking bmaterial on the edited row, every allocentry row is
            // re-evaluated by changeFileEnableStatus so all rows keep one consistent state.
            case "materialgroup":
                if (newValue != null) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"bmaterial"});
                }else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"bmaterial"});
                }
                //遍历分录重新设置物料、物料版本辅助属性的可用性
                int count = this.getModel().getEntryRowCount("allocentry");
                for (int i = 0; i < count; i++) {
                    DynamicObject material = (DynamicObject) this.getModel().getValue("bmaterial", i);
                    DynamicObject materialgroupDyn = (DynamicObject) this.getModel().getValue("materialgroup", i);
                    changeFileEnableStatus(i, material, materialgroupDyn);
                }
                break;
            // Mirrors the bmaterial case for the process entry: pmaterialgroup locks or unlocks,
            // pmatversion and pauxpty reset, then they are enabled by the material's flags.
            case "pmaterial":
                boolean isUsePAuxpty = false;
                boolean isEnablePMatversion = false;
                //先判断是否存在数据
                if (newValue != null) {
                    DynamicObject materialData = (DynamicObject) newValue;
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"pmaterialgroup"});
                    isEnablePMatversion = materialData.getBoolean("isenablematerialversion");
                    isUsePAuxpty = materialData.getBoolean("isuseauxpty");
                }else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"pmaterialgroup"});
                }
                this.getModel().setValue("pmatversion", null, rowIndex);
                this.getModel().setValue("pauxpty", null, rowIndex);
                this.getView().setEnable(isUsePAuxpty, rowIndex, new String[]{"pauxpty"});
                this.getView().setEnable(isEnablePMatversion, rowIndex, new String[]{"pmatversion"});
                break;
            // Mirrors the materialgroup case for the process entry, re-evaluating every
            // allocpentry row.
            case "pmaterialgroup":
                if (newValue != null) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"pmaterial"});
                }else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"pmaterial"});
                }
                //遍历分录重新设置物料、物料版本辅助属性的可用性
                int rowCount = this.getModel().getEntryRowCount("allocpentry");
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject material = (DynamicObject) this.getModel().getValue("pmaterial", i);
                    DynamicObject materialgroupDyn = (DynamicObject) this.getModel().getValue("pmaterialgroup", i);
                    changeFileEnableStatus(i, material, materialgroupDyn, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据物料、物料分组为空情况，控制分录字段可编辑性
     *
     * @param i
     * @param material
     * @param materialgroupDyn
     */
    private void changeFileEnableStatus(int i, DynamicObject material, DynamicObject materialgroupDyn) {
        // Applies the rule to the allocentry field set (bmaterial, materialgroup, matversion,
        // auxpty).
        changeFileEnableStatus(i, material, materialgroupDyn, false);
    }

    /**
     * 根据物料、物料分组为空情况，控制分录字段可编辑性
     *
     * @param index
     * @param material
     * @param materialGroup
     * @param processEntry
     */
    private void changeFileEnableStatus(int index, DynamicObject material, DynamicObject materialGroup, boolean processEntry) {
        // A set material locks the group field and enables version and auxiliary property by its
        // isenablematerialversion and isuseauxpty flags; with no material the group opens and both
        // stay disabled. A set group then locks the material field. For example, a material with
        // versions but no auxiliary property and no group gives group off, version on, auxpty off,
        // material on.
        String materialGroupField = null;
        String materialVersionField = null;
        String auxptyField = null;
        String materialField = null;
        if (!processEntry) {
            materialGroupField = "materialgroup";
            materialVersionField = "matversion";
            auxptyField = "auxpty";
            materialField = "bmaterial";
        } else {
            materialGroupField = "pmaterialgroup";
            materialVersionField = "pmatversion";
            auxptyField = "pauxpty";
            materialField = "pmaterial";
        }
        boolean isEnableMaterialVersion = false;
        boolean isUseAuxptyFlag = false;
        if (material != null) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{materialGroupField});
            isEnableMaterialVersion = material.getBoolean("isenablematerialversion");
            isUseAuxptyFlag = material.getBoolean("isuseauxpty");
        } else {
            this.getView().setEnable(Boolean.TRUE, index, new String[]{materialGroupField});
        }
        this.getView().setEnable(isEnableMaterialVersion, index, new String[]{materialVersionField});
        this.getView().setEnable(isUseAuxptyFlag, index, new String[]{auxptyField});
        if (materialGroup != null) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{materialField});
        } else {
            this.getView().setEnable(Boolean.TRUE, index, new String[]{materialField});
        }
    }
}
