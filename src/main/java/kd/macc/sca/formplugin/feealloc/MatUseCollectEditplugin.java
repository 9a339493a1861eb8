/*
 * Backs the material consumption collection bill form: it narrows the lookup lists of the header
 * and entry fields, fills defaults when a bill is created, locks fields according to the bill's
 * source, and mirrors the editable show quantity into the stored quantity. Lookup requests reach
 * beforeF7Select through listeners added in registerListener, which then dispatches to one filter
 * method per field. The accounting org passed in by the opener is kept in the page cache by
 * afterCreateNewData and read back by filterManuorg. For an unaudit, the cost account id travels
 * as an operate-option variable from beforeDoOperation to afterDoOperation, and an unaudit the
 * user confirms is re-run from confirmCallBack through the operation service.
 */
package kd.macc.sca.formplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.sca.common.helper.MatUseHelper;

/**
 * Registers itself as the lookup listener for every filtered field, so one beforeF7Select method
 * serves all of them.
 */
public class MatUseCollectEditplugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Field keys shared by the lookup dispatch, the property-change switch and the new-bill
     * defaults; ACCTORG is also the page-cache key for the opener's accounting org.
     */
    private static final String COSTCENTER = "costcenter";
    private static final String ACCTORG = "org";
    private static final String MANUORG = "manuorg";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //上查
        this.addClickListeners("bar_traceup");
        this.initFilter();
    }

    private void initFilter() {
        BasedataEdit costcenter = this.getControl(COSTCENTER);
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit manuorg = this.getControl(MANUORG);
        // Only manuorg and productgroup are null-checked, so those two controls may be left out of
        // a form layout; the other controls are used as returned.
        if(manuorg!=null){
        manuorg.addBeforeF7SelectListener(this);}
        BasedataEdit costObject = this.getControl("costobject");
        costObject.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit configCode = this.getControl("configuredcode");
        configCode.addBeforeF7SelectListener(this);
        BasedataEdit matversion = this.getControl("matversion");
        matversion.addBeforeF7SelectListener(this);
        BasedataEdit location = this.getControl("location");
        location.addBeforeF7SelectListener(this);
        BasedataEdit productgroup = this.getControl("productgroup");
        if(productgroup!=null) {
            productgroup.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case COSTCENTER:
                this.filterCostcenter(evt);
                break;
            case MANUORG:
                this.filterManuorg(evt);
                break;
            case "costobject":
                this.filterCostobject(evt);
                break;
            case "material":
                this.filterMaterial(evt);
                break;
            case "configuredcode":
                this.filterConfiguredcode(evt);
                break;
            case "matversion":
                this.filterMatversion(evt);
                break;
            case "location":
                this.filterLocation(evt);
                break;
            case "productgroup":
                this.filterProductgroup(evt);
                break;
            default:
        }

    }

    /**
     * When the bill has an accounting org, limits cost centers to those the helper allows for that
     * org, the bill's manufacturing org and this app and entity, and adds an orgduty = 4
     * condition; with no org, no condition is added.
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject(ACCTORG);
        if(!CadEmptyUtils.isEmpty(accountorg)) {
            Long manuorgId = (Long) getModel().getDataEntity().getLong("manuorg.id");
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterFilter(accountorg.getLong("id"),
                    manuOrgList, (String)this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId());
            listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("orgduty", "=", 4L));
        }

    }


    private void filterManuorg(BeforeF7SelectEvent evt) {
        // The org cached by afterCreateNewData takes precedence over the bill's org. With neither
        // present, 0 is passed as the accounting org.
        String acctOrg = getPageCache().get(ACCTORG);
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject(ACCTORG);
        long orgId = dynamicObject==null? 0:dynamicObject.getLong("id");
        Long acctOrgId = acctOrg == null ? orgId : Long.parseLong(acctOrg);
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // Only manufacturing orgs the current user has permission for under the accounting org are
        // offered, with the bill entity name as the permission context.
        List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acctOrgId,getBillEntityId());
        QFilter orgfilter = new QFilter("id","in",manuorgList);
        listShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
    }

    /**
     * A cost object can only be chosen after a cost center, because getCostObjectQFilters builds
     * its filter from the header cost center.
     */
    private void filterCostobject(BeforeF7SelectEvent evt) {
        DynamicObject costcenter = this.getModel().getDataEntity().getDynamicObject(COSTCENTER);
        if (costcenter == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“成本中心”。", "MatUseCollectEditplugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter[] filters = this.getCostObjectQFilters(evt);
            listShowParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        }
    }

    private void filterMaterial(BeforeF7SelectEvent evt) {
        DynamicObject costcenter = this.getModel().getDataEntity().getDynamicObject(COSTCENTER);
        if (costcenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。", "MatUseCollectEditplugin_1", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        }
        ListShowParameter fParameter = (ListShowParameter)evt.getFormShowParameter();
        // The isShowAllNoOrg custom parameter is passed on to the material list form.
        fParameter.setCustomParam("isShowAllNoOrg", "true");
        ListFilterParameter filterParameter = fParameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject configuredcode = (DynamicObject)this.getModel().getValue("configuredcode", index);
        DynamicObject tracknumber = (DynamicObject)this.getModel().getValue("tracknumber", index);
        // Narrows materials to those linked to the current row's configured code or track number;
        // a missing one is sent as 0L, and an empty helper result adds no id filter.
        if (configuredcode != null || tracknumber != null) {
            Set<Long> materialBySalOrder = ConfigTrackHelper.getMaterialBySalOrder(configuredcode == null ? 0L : configuredcode.getLong("id"), tracknumber == null ? 0L : tracknumber.getLong("id"));
            if (!CadEmptyUtils.isEmpty(materialBySalOrder)) {
                qList.add(new QFilter("id", "in", materialBySalOrder));
            }
        }

    }

    /**
     * The reverse of the material filter: the current row's material yields its configured code
     * ids; with no material or no ids, the list stays unrestricted.
     */
    private void filterConfiguredcode(BeforeF7SelectEvent evt) {
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter filterParameter = parameter.getListFilterParameter();
        List<QFilter> qList = filterParameter.getQFilters();
        DynamicObject matObj = (DynamicObject)this.getModel().getValue("material", index);
        if (matObj != null) {
            List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
            if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                qList.add(new QFilter("id", "in", configCodeIds));
            }
        }

    }

    /**
     * A null filter means the row has no material, so the version list is left unrestricted.
     */
    private void filterMatversion(BeforeF7SelectEvent evt) {
        QFilter filter = this.getMatVersionFilter(evt);
        if (filter != null) {
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }

    }

    /**
     * A null filter means the lookup was already cancelled for lack of a warehouse.
     */
    private void filterLocation(BeforeF7SelectEvent evt) {
        QFilter filter = this.getlocationFilter(evt);
        if (filter != null) {
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }

    }

    /**
     * Product groups are always limited to grouptype '3', whatever row or bill state applies.
     */
    private void filterProductgroup(BeforeF7SelectEvent evt) {
        QFilter[] filter = this.getProGroupFilter(evt);
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filter));
    }
    /**
     * Returns the data entity name; filterManuorg uses it as the entity for the permission lookup.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Reads orgId, costcenter and manuorg from the opener's custom parameters as strings. A value
     * of "0" clears the field, and any other non-empty value is set. Manuorg and cost center are
     * also locked when supplied. Source is marked MANUALENTER only for a new bill, while appnum is
     * always stamped with the opener's app id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        String appId = fsp.getAppId();
        String acctOrg = (String) fsp.getCustomParam("orgId");
        String costCenter = (String) fsp.getCustomParam(COSTCENTER);
        String manuOrg = (String) fsp.getCustomParam(MANUORG);
        if (!StringUtils.isEmpty(acctOrg) && !"0".equals(acctOrg)) {
            // Example: orgId "100" sets org to 100 and caches "100"; from then on filterManuorg
            // uses 100 even if the user picks another org.
            this.getModel().setValue(ACCTORG, acctOrg);
            this.getPageCache().put(ACCTORG, acctOrg);
        }
        if ("0".equals(acctOrg)) {
            this.getModel().setValue(ACCTORG, (Object)null);
        }
        if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
            getView().setEnable(false, MANUORG);
            this.getModel().setValue(MANUORG, manuOrg);
        }
        if ("0".equals(manuOrg)) {
            this.getModel().setValue(MANUORG, (Object)null);
        }
        if (!StringUtils.isEmpty(costCenter)) {
            this.getView().setEnable(false, COSTCENTER);
            this.getModel().setValue(COSTCENTER, costCenter);
        }
        if (fsp.getStatus().equals(OperationStatus.ADDNEW))
            this.getModel().setValue("source", "MANUALENTER");
        this.getModel().setValue("appnum", appId);
    }

    /**
     * Hides the new button in the aca app and in SCA, and hides srcauditdate in aca only; the
     * dirty flag is reset so that preparing the view does not count as an edit.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String appNum = AppIdHelper.getCurAppNum(getView());
        if ("aca".equalsIgnoreCase(appNum)) {
            this.getView().setVisible(false, new String[]{"bar_new"});
            this.getView().setVisible(false, new String[]{"srcauditdate"});
        }
        if (AppIdHelper.isSCA(this.getView())) {
            this.getView().setVisible(false, new String[]{"bar_new"});
        }

        this.getModel().setDataChanged(false);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An opener passing viewOnly "view" gets a read-only page: the edit toolbar items are
        // hidden and row editing and advanced toolbar items are disabled.
        String viewOnly = (String) getView().getFormShowParameter().getCustomParam("viewOnly");
       if ("view".equalsIgnoreCase(viewOnly)) {
            getView().setVisible(false, new String[]{"bar_new", "bar_modify", "bar_audit", "bar_traceup"});
            getView().setEnable(false, new String[]{"addrow", "delrow", "advconbaritemap","advconbaritemap1"});
        }

        Long sourceBill = (Long) getModel().getValue("sourcebillid");
        // A bill with a source bill id came from another document, so its base-info panel is
        // locked.
        if (!CadEmptyUtils.isEmpty(sourceBill)) {
            getView().setEnable(false, new String[]{"fs_baseinfo"});
        }

        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");

        //页面显示数量取自分录数量
        for(int row = 0; row < entries.size(); ++row) {
            this.getModel().setValue("showqty", entries.get(row).getBigDecimal("qty"), row);
        }
        changManuorgStatus();
        this.setEnablePropBySource();
        // The dirty flag is cleared after the showqty setValue calls above, which would otherwise
        // mark a just-opened bill as changed.
        this.getModel().setDataChanged(false);
        PermissionHelper.setBillPermission(getView(), "costaccount", getModel().getDataEntity().getString("costaccount.id"));
        initProcessVisible();

    }

    /**
     * processentryid is always hidden, while processseq and oprno stay visible only when the
     * bill's cost account has process costing enabled.
     */
    private void initProcessVisible() {
        getView().setVisible(false, "processentryid");
        // 当前单据核算账簿是否开启过工序配置
        Long costAccount = getModel().getDataEntity().getLong("costaccount.id");
        if (!ProcessCostHelper.isEnableProcessCost(costAccount)) {
            getView().setVisible(false, "processseq", "oprno");
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The row index is taken from the first change-set entry; the material and showqty cases
        // return early when it is negative.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case COSTCENTER:
                DynamicObject costcenter = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (costcenter != null) {
                    // Choosing a cost center copies its accounting org into the header org, but
                    // only when the cost center has one.
                    DynamicObject accountorg = costcenter.getDynamicObject("accountorg");
                    if (accountorg != null) {
                        this.getModel().setValue(ACCTORG, accountorg);
                    }
                }
                break;
            case "material":
                if (rowIndex < 0) {
                    return;
                }

                DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
                if (material != null) {
                    this.dealMatRelation(material, rowIndex);
                }
                break;
            case "showqty":
                if (rowIndex < 0) {
                    return;
                }
                // Keeps qty equal to the edited show quantity; for example, entering showqty 5 on
                // row 2 sets qty 5 on row 2.
                BigDecimal showqty = (BigDecimal)this.getModel().getValue("showqty", rowIndex);
                this.getModel().setValue("qty", showqty, rowIndex);
                break;
            case "billstatus":
                this.setEnablePropBySource();
                break;
            case "warehouse":
                // The location is cleared first so that a location belonging to the previous
                // warehouse is not kept, then it is enabled only if the new warehouse has location
                // management turned on.
                this.getModel().setValue("location", (Object)null, rowIndex);
                DynamicObject warehouse = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
                    this.getView().setEnable(true, rowIndex, new String[]{"location"});
                } else {
                    this.getView().setEnable(false, rowIndex, new String[]{"location"});
                }
                break;
            case ACCTORG:
                // Manuorg visibility depends on the accounting org, so it is re-evaluated whenever
                // org changes.
                changManuorgStatus();
                break;
            case "configuredcode":
                // Configured code and track number are kept consistent through the helper:
                // changing either one updates the other on the same row.
                ConfigTrackHelper.setTrackValueByConfig(this.getView(), this.getModel(), rowIndex);
                break;
            case "tracknumber":
                ConfigTrackHelper.setConfigValueByTrack(this.getView(), this.getModel(), rowIndex);
                break;
            case "costobject":
            default:

        }

    }

    /**
     * Trace-up works only for bills carrying a source bill id; it opens the source bill of type
     * srcbilltype with that single id.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_traceup".equals(evt.getItemKey())) {
            String sourcebillid = this.getModel().getDataEntity().getString("sourcebillid");
            if (StringUtils.isEmpty(sourcebillid)) {
                this.getView().showTipNotification(ResManager.loadKDString("该单据不是从内部系统导入，不能上查。", "MatUseCollectEditplugin_16", "macc-sca-form", new Object[0]));
                return;
            }
            String source = ((DynamicObject)this.getModel().getValue("srcbilltype")).getString("id");
            SrcBillShowerUtils.showSearchUpBill(this.getView(), source, Collections.singletonList(sourcebillid));
        }
    }

    /**
     * Imports are refused when the form has no app id. Otherwise a row that has bizdate but no
     * bookdate gets bookdate = bizdate, and appnum is always overwritten with the form's app id.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("未获取到应用标识，请重新导入。", "MatUseCollectEditplugin_20", "macc-sca-form", new Object[0]));
        } else {
            Map<String, Object> importData = e.getSourceData();
            Object bizdate = importData.get("bizdate");
            Object bookdate = importData.get("bookdate");
            if (bizdate != null && bookdate == null) {
                importData.put("bookdate", bizdate);
            }

            importData.put("appnum", appId);
        }
    }

    /**
     * 业务校验:
     * 如果单据下的所有分录均未进行分配 则可以反审核
     * 如果有分录进行分配 则提示是否删除分配数据
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("unaudit".equals(operateKey )) {
            FormShowParameter fsp = getView().getFormShowParameter();
            // The opener's cost account id is stored as an option variable so that
            // afterDoOperation can write it back into the bill after the unaudit.
            String costAccountId = (String) fsp.getCustomParam("costaccount");
            if(!CadEmptyUtils.isEmpty(costAccountId)) {
                source.getOption().setVariableValue("costaccountid", costAccountId);
            }
            // Primary keys of every entry row, in row order, are checked by the helper for
            // allocation results.
            Object[] entryids = getEntryPrimarykeyValues();
            boolean hasAllocResult = MatUseHelper.isAllNotAllocConfirm(entryids);
            // When at least one entry has allocation results, the unaudit is cancelled and the user
            // is asked to confirm, because unauditing deletes those results.
            if (hasAllocResult) {
                args.setCancel(true);
                // The bill number fills the %s in the confirmation text.
                String msg = String.format(ResManager.loadKDString("材料耗用归集单：%s已经进行分配，反审核会删除分配结果。确认反审核 ?", "MatUseCollectEditplugin_4", "macc-sca-form", new Object[0]), getModel().getValue("billno"));
                // The callback id "isDelete" is the key confirmCallBack checks for.
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isDelete", this));
            }
        }
    }

    private boolean isManualNewAdd(String acctOrgId, String costCenterId) {
        QFilter orgFilter = null;
        QFilter costCenterFilter = null;
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isEmpty(acctOrgId) && StringUtils.isEmpty(costCenterId)) {
            return true;
        } else {
            if (!StringUtils.isEmpty(acctOrgId)) {
                QFilter qFilter = MatUseHelper.getCostCenterQFilter(acctOrgId, "matcollectway", (String)this.getView().getFormShowParameter().getAppId());
                boolean exists = QueryServiceHelper.exists("bos_costcenter", new QFilter[]{qFilter});
                if (!exists) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选核算组织下不存在材料耗用归集新增方式为手工录入的成本中心。", "MatUseCollectEditplugin_5", "macc-sca-form", new Object[0]));
                    return false;
                }

                orgFilter = new QFilter("accountorg", "=", Long.valueOf(acctOrgId));
                filters.add(orgFilter);
            }

            if (!StringUtils.isEmpty(costCenterId)) {
                costCenterFilter = new QFilter(COSTCENTER, "=", Long.valueOf(costCenterId));
                filters.add(costCenterFilter);
            }

            filters.add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
            DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "matcollectway", filters.toArray(new QFilter[0]));
            if (sysParam == null) {
                return true;
            } else {
                String matCollectWay = sysParam.getString("matcollectway");
                switch (matCollectWay) {
                    case "APIINTERFACE":
                        this.getView().showErrorNotification(ResManager.loadKDString("不能新增。成本参数中材料耗用归集新增方式为API接口。", "MatUseCollectEditplugin_7", "macc-sca-form", new Object[0]));
                        break;
                    case "INNERSYSIMPORT":
                        this.getView().showErrorNotification(ResManager.loadKDString("不能新增，成本参数中材料耗用归集方式为内部系统导入。", "MatUseCollectEditplugin_22", "macc-sca-form", new Object[0]));
                        break;
                    case "TPLIMPORT":
                        this.getView().showErrorNotification(ResManager.loadKDString("不能新增，成本参数中材料耗用归集方式为模板导入。", "MatUseCollectEditplugin_21", "macc-sca-form", new Object[0]));
                        break;
                    case "MANUALENTER":
                        return true;
                }

                return false;
            }
        }
    }

    /**
     * A successful audit refreshes the view. After an unaudit, the cost account id saved in
     * beforeDoOperation is parsed to a Long and set back on the bill.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("audit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        } else if(operateKey.equals("unaudit")) {
            boolean existCostAccountId = source.getOption().containsVariable("costaccountid");
            if(existCostAccountId) {
                String costAccountStr = source.getOption().getVariableValue("costaccountid");
                getModel().setValue("costaccount",Long.parseLong(costAccountStr));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("isDelete".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            int value = result.getValue();
            if (MessageBoxResult.Yes.getValue() == value) {
                OperationResult operationResult = OperationServiceHelper.executeOperate(
                        "unaudit", MatUseHelper.getEntity(getView().getFormShowParameter().getAppId()), new Object[]{getModel().getDataEntity().getPkValue()},
                        OperateOption.create());
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "MatUseCollectEditplugin_9", "macc-sca-form", new Object[0]));
                } else {
                    this.getView().showOperationResult(operationResult);
                }
                getView().invokeOperation("refresh");
            }

        }
    }

    /**
     * Locks fields according to the bill's source. The SYSIMPORT_PROGET, SYSIMPORT_PROBACK and
     * SYSIMPORT_PROADD sources lock the production list, which in aca also includes productgroup.
     * SYSIMPORT_OUT locks the shorter outbound list and then sets version and auxiliary-property
     * editing per row. Any other source locks nothing here.
     */
    private void setEnablePropBySource() {
        String proMatGet_enableProps = "billno,bizdate,org,costcenter,biztype,material,matversion,auxpty,lotcoderule,showqty,warehouse,location,costobject";
        String outStorage_enableProps = "billno,bizdate,org,costcenter,biztype,material,lotcoderule,showqty,warehouse,location";
        String source = this.getModel().getDataEntity().getString("source");
        String appNum = AppIdHelper.getCurAppNum(this.getView());
        if ("aca".equalsIgnoreCase(appNum)) {
            proMatGet_enableProps = proMatGet_enableProps + ",productgroup";
        }

        if(!"SYSIMPORT_PROGET".equals(source) && !"SYSIMPORT_PROBACK".equals(source)) {
            if ("SYSIMPORT_PROADD".equals(source)) {
                this.getView().setEnable(Boolean.FALSE, proMatGet_enableProps.split(","));
            } else if ("SYSIMPORT_OUT".equals(source)) {
                this.getView().setEnable(Boolean.FALSE, outStorage_enableProps.split(","));
                this.ctrlVerAndAuxpty();
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, proMatGet_enableProps.split(","));
        }

    }

    /**
     * rowIndex advances in step with the iterator so that each enable call targets the matching
     * row; iteration stops at the first row without a material, leaving later rows unchanged.
     */
    private void ctrlVerAndAuxpty() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int rowIndex = 0;
        Iterator<DynamicObject> entryIterator = entryEntity.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject entry = entryIterator.next();
            DynamicObject material = (DynamicObject)entry.get("material");
            if (material == null) {
                return;
            }

            this.getView().setEnable(BomRouterHelper.isEnableMatversion(material), rowIndex, new String[]{"matversion"});
            this.getView().setEnable(material.getBoolean("isuseauxpty"), rowIndex, new String[]{"auxpty"});
            ++rowIndex;
        }

    }

    private QFilter[] getProGroupFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter groupTypeFilter = new QFilter("grouptype", "=", '3');
        return new QFilter[]{groupTypeFilter};
    }

    /**
     * Offers only the locations listed in the chosen warehouse's own entry rows; when that list is
     * empty, an id = 0 condition is used instead of an empty in-list.
     */
    private QFilter getlocationFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        int row = beforeF7SelectEvent.getRow();
        Object warehouseObj = this.getModel().getValue("warehouse", row);
        if (warehouseObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择仓库。", "MatUseCollectEditplugin_10", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return null;
        } else {
            DynamicObjectCollection locations = null;
            QFilter idFilter = null;
            DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse", row);
            locations = warehouse.getDynamicObjectCollection("entryentity");
            List<Object> list = (List) locations.stream().map((e) -> {
                return e.get("location.id");
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(list)) {
                idFilter = new QFilter("id", "=", 0L);
            } else {
                idFilter = new QFilter("id", "in", list);
            }

            return idFilter;
        }
    }

    private QFilter getMatVersionFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        int row = beforeF7SelectEvent.getRow();
        Object material = this.getModel().getValue("material", row);
        if (material != null) {
            return new QFilter("material", "=", ((DynamicObject)material).get("id"));
        } else {
            return null;
        }
    }

    /**
     * Caller filterCostobject has already checked that the cost center is non-null. The result
     * matches cost objects of that cost center with bizstatus 'A' and producttype "C".
     */
    private QFilter[] getCostObjectQFilters(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject costcenter = this.getModel().getDataEntity().getDynamicObject(COSTCENTER);
        QFilter costCenterFilter = new QFilter(COSTCENTER, "=", costcenter.getPkValue());
        QFilter statusFilter = new QFilter("bizstatus", "=", 'A');
        QFilter typeQFilter = new QFilter("producttype", "=", "C");
        return new QFilter[]{costCenterFilter, statusFilter, typeQFilter};
    }

    /**
     * Sets the row's unit to the material's base unit and enables version, auxiliary property and
     * lot code rule on that row according to the material's flags.
     */
    private void dealMatRelation(DynamicObject material, int rowIndex) {
        Boolean isEnableVersion = (Boolean)material.getBoolean("isenablematerialversion");
        boolean isuseauxpty = material.getBoolean("isuseauxpty");
        boolean enablelot = MatUseHelper.isEnablelot(material);
        Object unitid = material.get("baseunit.id");
        this.getModel().setValue("unit", unitid, rowIndex);
        this.getView().setEnable(isEnableVersion, rowIndex, new String[]{"matversion"});
        this.getView().setEnable(isuseauxpty, rowIndex, new String[]{"auxpty"});
        this.getView().setEnable(enablelot, rowIndex, new String[]{"lotcoderule"});
    }

     private Object[] getEntryPrimarykeyValues() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        return entryentity.stream().map(DataEntityBase::getPkValue).toArray();
    }

    /**
     * Manuorg is shown only when an accounting org is set and OrgHelper reports multi-factory
     * enabled for it; otherwise it is hidden.
     */
    private void changManuorgStatus(){
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue(ACCTORG);
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue()))
            this.getView().setVisible(true, new String[]{MANUORG});
        else {
            this.getView().setVisible(false, new String[]{MANUORG});
        }
    }
}
