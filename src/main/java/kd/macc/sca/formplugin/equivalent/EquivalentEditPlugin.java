/*
 * Drives the edit form for equivalence coefficients (约当系数处理): it presets the header from the
 * caller, filters each lookup (F7) list by what is already chosen, and keeps summary and detail
 * base values in step. Header values arrive in beforeBindData from custom parameters and the
 * parent view's page cache, and afterBindData then sets whether the production org is shown and
 * required. beforeF7Select needs the accounting org, then the cost account, and in some cases the
 * production org, period or row cost center, before it opens a list. propertyChanged and
 * confirmCallBack share page-cache keys: "diffCalcIsMannual"+row marks a row whose difference base
 * was set by hand, "costdriverMannual" marks a copy the code itself made, and
 * "fileName"/"oldFileValue" hold the field to restore if a switch is refused. beforeDoOperation
 * records a "copy" flag that the form being opened reads to reset the period, and it checks
 * permission and required data before new and save.
 */
package kd.macc.sca.formplugin.equivalent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 约当系数处理编辑界面插件
 *
 */
public class EquivalentEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Callback id for the confirmation shown when the production org or cost account is switched;
     * showConfirm and confirmCallBack use the same text as a literal.
     */
    private static final String confirmCallBacks = "changeConfirmCallBacks";

    /**
     * Toolbar and entry-button keys that are shown or hidden together in beforeBindData: visible
     * only while the bill's period is the current period, hidden along with the read-only status
     * otherwise.
     */
    private static final String[] visFileName = {"bar_save", "advconbaritemap", "advconbaritemap1", "batchfillentry", "addrow",
            "deleterow", "batchfill"};

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on items of these two toolbars reach itemClick, which handles the batchfillentry
        // and batchfill keys.
        this.addItemClickListeners(new String[]{"advcontoolbarap", "advcontoolbarap1"});
        // 生产组织
        BasedataEdit costType = (BasedataEdit) this.getControl("manuorg");
        // This plugin is the single F7 listener for all five lookup fields, so beforeF7Select
        // branches on the property name to pick the filter for each.
        costType.addBeforeF7SelectListener(this);
        // 成本账簿
        BasedataEdit costaccount = (BasedataEdit) this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        // 成本中心
        BasedataEdit costcenter = (BasedataEdit) this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(this);
        // 成本期间
        BasedataEdit beginperiod = (BasedataEdit) this.getControl("period");
        beginperiod.addBeforeF7SelectListener(this);
        // 成本对象
        BasedataEdit costobject = (BasedataEdit) this.getControl("costobject");
        costobject.addBeforeF7SelectListener(this);
    }

    /**
     * F7事件监听
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Each case either adds QFilters to the list about to open or cancels the lookup with a
        // tip when a field it depends on is still empty. The accounting org is checked first, then
        // the cost account, then the production org, period or row cost center as the case needs.
        String name = evt.getProperty().getName();
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        List<QFilter> qFilters;
        switch (name) {
            case "manuorg":
                qFilters = filterParameter.getQFilters();
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EquivalentEditPlugin_0", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    // Production orgs under the accounting org that the current user may use for
                    // this bill entity and app; this list becomes the id filter below.
                    List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) accountOrg.getPkValue(), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
                    if (!ObjectUtils.isEmpty(manuorg) && !CollectionUtils.isEmpty(manuOrgIds)) {
                        // Drops the org already selected so the list offers only other orgs. For
                        // example, permitted ids [11, 12, 13] with 12 selected give the filter id
                        // in [11, 13]. Nothing is removed when no org is selected or the list is
                        // empty.
                        manuOrgIds.remove((Long) manuorg.getPkValue());
                    }
                    qFilters.add(new QFilter("id", "in", manuOrgIds));
                    break;
                }
               break;
            case "costaccount":
                qFilters = filterParameter.getQFilters();
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EquivalentEditPlugin_0", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    QFilter costAccountFilter;
                    // Limits cost accounts to those that getCostAccountFilter finds enabled and
                    // initialised for standard costing under this accounting org.
                    costAccountFilter = getCostAccountFilter(accountOrg);
                    qFilters.add(costAccountFilter);
                }
               break;
            case "costcenter":
                qFilters = filterParameter.getQFilters();
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EquivalentEditPlugin_0", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                }
                // 判断当前账簿是否已选择,如果没有选择则提示
                else if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "EquivalentEditPlugin_2", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    // 获取成本中心
                    Long orgId = accountOrg.getLong("id");
                    // With multi-factory enabled, cost centers must also belong to the chosen
                    // production org; without it, only the org-duty and accounting-org filters
                    // below apply.
                    boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                    if (enableMultiFactory) {
                        //  判断如果开启多工厂，则根据生产组织过滤成本中心,否则不需要根据生产组织过滤成本中心
                        DynamicObject manuOrg = (DynamicObject) this.getModel().getValue("manuorg");
                        if (manuOrg == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择生产组织。", "EquivalentEditPlugin_1", "macc-sca-form", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                        List<Long> manuList = new ArrayList<>(1);
                        manuList.add(manuOrg.getLong("id"));
                        // Cost centers tied to the one selected production org for this accounting
                        // org and app.
                        Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuList, this.getView().getFormShowParameter().getAppId());
                        qFilters.add(new QFilter("id", "in", centerIds));
                    }
                    // These two filters are added in both the multi-factory and single-factory
                    // paths, after any production-org filter.
                    QFilter showorgduty = new QFilter("orgduty", "=", 4L);
                    QFilter calorg = new QFilter("accountorg", "=", orgId);
                    qFilters.add(showorgduty);
                    qFilters.add(calorg);
                }
               break;
            case "period":
                if (accountOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EquivalentEditPlugin_0", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                }
                // 判断当前账簿是否已选择,如果没有选择则提示
                else if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "EquivalentEditPlugin_2", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    // 获取可用期间字段的filter
                    QFilter usePeriodFilter = getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())),
                            Long.valueOf(String.valueOf(costAccount.getPkValue())));
                    // A null filter means no cal_sysctrlentity row exists for this org and cost
                    // account, so the tip asks for that data and the lookup is cancelled.
                    if (usePeriodFilter == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("在“启用标准核算”中未找到可用期间,请维护启用标准核算数据。", "EquivalentEditPlugin_3", "macc-sca-form", new Object[0]));
                        evt.setCancel(true);
                    } else {
                        filterParameter.getQFilters().add(usePeriodFilter);
                    }
                }
               break;
            case "costobject":
                // 获取期间
                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                // 判断是否有选择成本期间,如果没有选择则提示
                if (period == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算期间。", "EquivalentEditPlugin_4", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                } else {
                    // 获取当前行下标
                    int entryentity = this.getModel().getEntryCurrentRowIndex("entryentity");
                    // 获取成本中心
                    DynamicObject costcenterData = this.getModel().getEntryRowEntity("entryentity", entryentity).getDynamicObject("costcenter");
                    if (costcenterData == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择成本中心。", "EquivalentEditPlugin_5", "macc-sca-form", new Object[0]));
                        evt.setCancel(true);
                    } else {
                        // 获取所有已选的成本归集对象
                        DynamicObjectCollection entryentityData = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                        // Cost object ids already used on any row, nulls dropped; the "not in"
                        // filter then stops the same cost object from being chosen twice on this
                        // bill.
                        List<Long> collect = (List) entryentityData.stream().map((o) -> {
                            return o.getLong("costobject.id");
                        }).filter((o) -> {
                            return o != null;
                        }).collect(Collectors.toList());
                        qFilters = filterParameter.getQFilters();
                        if (!CollectionUtils.isEmpty(collect)) {
                            QFilter idQf = new QFilter("id", "not in", collect);
                            qFilters.add(idQf);
                        }
                        // Scopes cost objects to the bill's accounting org and cost account; the
                        // null guard on the org sends 0 when it is missing.
                        QFilter orgCostAccountFilter = GroupCostHelper.getOrgCostAccountFilter("org", accountOrg == null ? 0L : accountOrg.getLong("id"), "costaccount", costAccount.getLong("id"));
                        qFilters.add(orgCostAccountFilter);
                        QFilter costcenterQf = new QFilter("costcenter", "=", costcenterData.getPkValue());
                        qFilters.add(costcenterQf);
                        // Product type and business status are fixed literal conditions added to
                        // every cost object lookup.
                        qFilters.add(new QFilter("producttype", "=", "C"));
                        qFilters.add(new QFilter("bizstatus", "=", "A"));
                    }
                }
               break;
            default:
               break;
        }

    }

    /**
     * The model's entity name, passed at the production-org lookup as the scope for the permission
     * query.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * 获取可用期间的filter
     *
     * @param orgId
     * @param costAccountId
     * @return QFilter
     */
    public QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        // Builds the period filter from the first cal_sysctrlentity row for the org and cost
        // account: periods of that row's period type, with ids from the start period to the
        // current period. For example, start 100 and current 105 give periodtype = t and id >= 100
        // and id <= 105; a missing bound is left out, and no row returns null.
        QFilter result = null;
        QFilter periodfilter = new QFilter("org", "=", orgId);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity", "org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", periodfilter.toArray());

        if (cal_sysctrlentity.size() > 0) {
            DynamicObject periodDO = cal_sysctrlentity.get(0);
            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            if (periodDO.get("startperiod") != null) {
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
            if (periodDO.get("currentperiod") != null) {
                result.and(new QFilter("id", "<=", periodDO.getLong("currentperiod")));
            }
        }
        return result;
    }

    /**
     *  根据核算组织过滤已启用标准核算的成本账簿
     * @param org
     * @return
     */
    private QFilter getCostAccountFilter(DynamicObject org) {
        // Collects every cost account id from matching sca_startstdcost entries; with no match the
        // list stays empty and the returned "in" filter is built from it unchanged.
        List<Long> costaccountIds = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter qfAppNum = new QFilter("appnum", "=", "sca");
        QFilter isinitFilter = new QFilter("entryentity.isinit", "=", true);
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id", new QFilter[]{orgFilter, isStartStdCostFilter, qfAppNum, isinitFilter});
        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id"));
        }
        return new QFilter("id", "in", costaccountIds);
    }

    /**
     * 打开窗口之前绑定数据
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = getView().getParentView();
        // Values set between beginInit and endInit are loaded as initial data, so the
        // propertyChanged handlers for org, manuorg and costaccount do not run for them.
        getModel().beginInit();
        // 给核算组织赋值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller may pass the accounting org id as a string custom parameter; it is also the
        // org the parent-cache values are checked against below.
        String acctOrg = (String) formShowParameter.getCustomParam("orgId");
        if (acctOrg != null) {
            getModel().setValue("org", acctOrg);
        }
        if (parentView != null) {
            // 给生产组织和成本账簿赋值
            String manuorg = parentView.getPageCache().get("manuorgMine");
            // 生产组织不为空，并且生产组织在该核算组织下，再赋值
            if (manuorg != null && getModel().getValue("manuorg") == null && checkManuOrg(acctOrg, manuorg)) {
                getModel().setValue("manuorg", manuorg);
            }
            String costaccount = parentView.getPageCache().get("costaccountMine");
            // 成本账簿不为空，并且成本账簿在该核算组织下，再赋值
            if (costaccount != null && getModel().getValue("costaccount") == null && checkCostAccount(acctOrg, costaccount)) {
                getModel().setValue("costaccount", costaccount);
            }

            // The "copy" flag is written by beforeDoOperation on the copy operation, in either the
            // parent's or this view's page cache; a copied bill takes the current period.
            if ("copy".equals(parentView.getPageCache().get("copy")) || "copy".equals(this.getView().getPageCache().get("copy"))) {
                // 如果复制 期间赋值为当前期间
                setPeriod();
            }
        }
        getModel().endInit();
        // 获取期间
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        // flag ends up false only when a saved period differs from the current one. When
        // getCurrPeriod returns 0 because the org, cost account or control row is missing, any
        // saved period differs, so the bill opens read-only.
        Boolean flag = true;
        if (period == null) {
            // 期间为空，默认取当前期间
            setPeriod();
        } else {
            // 非当前期间，不可编辑
            Long periodId = period.getLong("id");
            Long currPeriodId = getCurrPeriod();
            if (currPeriodId.compareTo(periodId) != 0) {
                this.getView().setStatus(OperationStatus.VIEW);
                flag = false;
            }
        }
        this.getView().setVisible(flag, visFileName);
        // The defaults set above should not count as user edits, so the model is marked unchanged.
        getModel().setDataChanged(false);
        int i = 0;
        // Rows whose loaded total base differs as text from the difference total base are marked
        // manual under "diffCalcIsMannual"+row index, so later total edits do not overwrite them.
        // Rows with no total are skipped.
        DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : entryentity) {
            if (obj.getString("totalvalen") != null) {
                if (!obj.getString("totalvalen").equals(obj.getString("diffcalctotalvalen"))) {
                    getPageCache().put("diffCalcIsMannual" + i, "1");
                }
            }
            i++;
        }
    }

    /**
     * 校验所选的成本账簿是否属于选择的核算组织下
     *
     * @param acctOrg     核算组织
     * @param costaccount 成本账簿
     * @return
     */
    private boolean checkCostAccount(String acctOrg, String costaccount) {
        // Returns true only when both ids are given, the cost account exists in
        // cal_bd_costaccount, and its calculation org equals the accounting org; any other case
        // returns false.
        if (acctOrg != null && costaccount != null && !"".equals(costaccount)) {
            DynamicObject costAccountData =
                    QueryServiceHelper.queryOne(
                            "cal_bd_costaccount",
                            "calorg.id as calorgid",
                            new QFilter[]{new QFilter("id", "=", Long.parseLong(costaccount))});
            if (costAccountData != null) {
                Long calorgid = costAccountData.getLong("calorgid");
                if (calorgid != null && calorgid == Long.parseLong(acctOrg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验所选的生产组织是否属于选择的核算组织下
     *
     * @param acctOrg 核算组织
     * @param manuorg 生产组织
     * @return
     */
    private boolean checkManuOrg(String acctOrg, String manuorg) {
        if (acctOrg != null && manuorg != null && !"".equals(manuorg)) {
            // 获取下层组织列表
            List<Long> productOrgs =
                    OrgUnitServiceHelper.getAllToOrg("10", "04", Long.parseLong(acctOrg), true);
            if (productOrgs.contains(Long.parseLong(manuorg))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 绑定数据之后设置生产组织状态及单据权限
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getModel().beginInit();
        // 更改生产组织为 必填/非必填
        changeManuorgStatus();
        getModel().endInit();
        getModel().setDataChanged(false);
        // Bill permission is tied to the cost account, so a missing account passes its empty id
        // through getString.
        PermissionHelper.setBillPermission(this.getView(), "costaccount", getModel().getDataEntity().getString("costaccount.id"));
    }

    /**
     * 设置成本账簿默认值
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 给成本账簿赋值
        String costAccount = (String) this.getView().getFormShowParameter().getCustomParam("costaccount");
        getModel().setValue("costaccount", costAccount != null && !CadEmptyUtils.isEmpty(costAccount) ? Long.valueOf(Long.parseLong(costAccount)) : null);
    }

    /**
     * 根据核算组织和账簿获取当前期间
     *
     * @return id
     */
    private Long getCurrPeriod() {
        // Returns the current period id from the enabled cal_sysctrlentity entry for the bill's
        // org and cost account, or 0 as the "none" value when the org, the cost account or that
        // row is missing. setPeriod and beforeBindData both test against that 0.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) return 0L;
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) return 0L;
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount, isInitFilter});
        if (res != null) return res.getLong("currentperiod");
        return 0L;
    }

    /**
     * 根据开启多工厂更改生产组织状态
     */
    private void changeManuorgStatus() {
        // With multiple factories the production org is visible and required; otherwise it is hidden,
        // optional and cleared.
        Object org = this.getModel().getValue("org");
        BasedataEdit manuorg = (BasedataEdit)this.getView().getControl("manuorg");
        if (!ObjectUtils.isEmpty(org)) {
            DynamicObject orgData = (DynamicObject)org;
            // Multi-factory is looked up from the org's primary key; the result sets both whether
            // the field is required and whether it is visible.
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long)orgData.getPkValue());
            if (enableMulFactory) {
                // 当开启多工厂情况下为必填
                manuorg.setMustInput(true);
            } else {
                // 当未开启多工厂情况下为非必填,需要对生产组织进行重置
                manuorg.setMustInput(false);
                getModel().setValue("manuorg", null);
            }
            this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
        } else {
            // With no accounting org, the production org is hidden, optional and cleared, the same
            // as the single-factory case.
            this.getView().setVisible(false, new String[]{"manuorg"});
            manuorg.setMustInput(false);
            getModel().setValue("manuorg", null);
        }
    }

    /**
     * 工具栏点击事件监听事件,界面添加分录,批量填充分录,按钮的点击事件监控
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 选择列进行批量操作,总价和修正总价
            case "batchfillentry":
                // batchfillentry copies a summary column down, then setBatchCostDriverDetail fills
                // empty or zero detail bases from each row's new total.
                this.batchFill(this.getView(), "entryentity", new String[]{"totalvalen", "diffcalctotalvalen"});
                this.setBatchCostDriverDetail();
                break;
            // 选择列进行批量操作,明细分配基准值和明细修正分配基准值
            case "batchfill":
                this.batchFill(this.getView(), "entryentitydetail", new String[]{"detailvalen", "diffcalcdetailvalen"});
                break;
            default:
                break;
        }
    }

    /**
     * 批量选择数据,并进行批量赋值
     *
     * @param view           当前页面
     * @param entryName      要填充的分录
     * @param needFillFields 要填充的字段列表
     */
    private void batchFill(IFormView view, String entryName, String[] needFillFields) {
        IDataModel model = view.getModel();
        // 当前行号
        int currentRow = model.getEntryCurrentRowIndex(entryName);
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryName);
        // 当前点击列的字段名称
        String selKey = entryGrid.getEntryState().getFocusField();
        // 传递的需要填写的列集合
        List<String> needFillFieldList = Arrays.asList(needFillFields);
        // A column outside needFillFields is refused first. Otherwise a real current row and a
        // non-blank focus field other than "0" are required, or the "select a cell" tip is shown.
        if (!needFillFieldList.contains(selKey)) {
            view.showTipNotification(ResManager.loadKDString("该列不支持批量填充。", "EquivalentEditPlugin_6", "macc-sca-form", new Object[0]));
        } else if (currentRow != -1 && !CadEmptyUtils.isEmpty(selKey) && !"0".equals(selKey)) {
            Object selValue = model.getValue(selKey, currentRow);
            if (selValue == null) {
                view.showTipNotification(ResManager.loadKDString("请正确选择值填充。", "EquivalentEditPlugin_8", "macc-sca-form", new Object[0]));
            } else {
                // 当前的总行数
                int rowCount = model.getEntryRowCount(entryName);
                // 循环当前数据的下面行进行赋值
                for (int i = currentRow + 1; i < rowCount; ++i) {
                    model.setValue(selKey, selValue, i);
                }
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("请选择单元格。", "EquivalentEditPlugin_7", "macc-sca-form", new Object[0]));
        }
    }

    /**
     * 设置当前单据明细批量分配基准值
     */
    private void setBatchCostDriverDetail() {
        // For each summary row, detail rows whose detailvalen is empty or zero take that row's
        // totalvalen, and non-zero details are kept. For example, a total of 8 with details [0,
        // null, 3] gives [8, 8, 3].
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection allocEntrys = billObj.getDynamicObjectCollection("entryentity");

        for (DynamicObject allocEntry : allocEntrys) {
            Object totalvalen = allocEntry.get("totalvalen");
            DynamicObjectCollection productSubEntrys = allocEntry.getDynamicObjectCollection("entryentitydetail");
            for (DynamicObject productSubEntry : productSubEntrys) {
                BigDecimal detailvalen = (BigDecimal) productSubEntry.get("detailvalen");
                if (ObjectUtils.isEmpty(detailvalen) || BigDecimal.ZERO.compareTo(detailvalen) == 0) {
                    productSubEntry.set("detailvalen", totalvalen);
                }
            }
        }
    }

    /**
     * 字段值变化之后的事件监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is read, so the row index and old and new values
        // describe a single cell.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // 获取当前行号
        int index = e.getChangeSet()[0].getRowIndex();
        // 发生变化的字段key
        String fileName = e.getProperty().getName();

        switch (fileName) {
            case "costobject":
                Object costcenter1 = this.getModel().getValue("costcenter", index);
                // A row with no cost center takes the one from the row above when a cost object is
                // picked; the first row is never filled this way.
                if (costcenter1 == null && index > 0) {
                    Object costcenter = this.getModel().getValue("costcenter", index - 1);
                    this.getModel().setValue("costcenter", costcenter, index);
                }

                Long materialId = null;
                Long auxptyId = null;
                if (newValue != null) {
                    DynamicObject costobject = (DynamicObject) newValue;
                    materialId = costobject.getLong("material.id");
                    auxptyId = costobject.getLong("auxpty.id");
                }

                // Material and auxiliary property are derived from the chosen cost object, and
                // both are null when it is cleared. The row's total base and its detail rows are
                // reset because they belonged to the previous cost object.
                this.getModel().setValue("costobject", newValue, index);
                this.getModel().setValue("material", materialId, index);
                this.getModel().setValue("auxpty", auxptyId, index);
                this.getModel().setValue("totalvalen", null, index);
                changeData.getDataEntity().getDynamicObjectCollection("entryentitydetail").clear();
                this.getView().updateView("entryentitydetail");
                break;
            case "totalvalen":
                // Copies a new total into the difference total unless the row is marked manual.
                // The "costdriverMannual" flag set first lets the diffcalctotalvalen case tell
                // this copy apart from a user edit.
                String diffCalcIsMannual = this.getPageCache().get("diffCalcIsMannual" + index);
                if (!"1".equals(diffCalcIsMannual)) {
                    this.getPageCache().put("costdriverMannual", "1");
                    this.getModel().setValue("diffcalctotalvalen", newValue, index);
                }
                break;
            case "diffcalctotalvalen":
                // Without the flag the change came from the user, so the row is marked manual and
                // later total edits stop overwriting it. With the flag it was the copy above, and
                // the flag is cleared.
                if (!"1".equals(this.getPageCache().get("costdriverMannual"))) {
                    this.getPageCache().put("diffCalcIsMannual" + index, "1");
                    break;
                }

                this.getPageCache().remove("costdriverMannual");
                break;
            // 成本账簿监控事件,修改值或复制的时候要执行期间默认当前期间
            case "costaccount":
                // Changing the cost account first resets the period to the current one, then
                // continues into the manuorg case to ask before the entries are cleared.
                setPeriod();
                // 继续执行切换确认
            // 生产组织
            case "manuorg":
                // No confirmation when the field was empty before or is set to the same value, so
                // a first selection keeps the entries.
                if (ObjectUtils.isEmpty(oldValue) || oldValue.equals(newValue)) {
                    return;
                }
                getView().getPageCache().put("fileName", fileName);
                // The field name and the old primary key are kept as text so that confirmCallBack
                // can restore the previous value if the user answers No.
                getView().getPageCache().put("oldFileValue", oldValue == null ? null : String.valueOf(((DynamicObject) oldValue).getPkValue()));
                this.getView().showConfirm(ResManager.loadKDString("切换生产组织\\成本账簿，将清除单据信息，是否确认切换？", "EquivalentEditPlugin_13", "macc-sca-form", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("changeConfirmCallBacks"));
                break;
            case "subelement":
                if (newValue != null) {
                    // The parent element of a chosen subelement is read from cad_elementdetail and
                    // written to the same row; it is left alone when no mapping exists.
                    QFilter subElementIdFilter = new QFilter("subelement", "=", ((DynamicObject) newValue).getPkValue());
                    DynamicObject elementAndSubelement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
                    if (elementAndSubelement != null) {
                        this.getModel().setValue("element", elementAndSubelement.getLong("element"), index);
                        this.getView().updateView("element", index);
                    }
                }

                // For the subelement type the error message below calls material ("001"), the
                // difference detail base copies the detail base. Any other type, or a cleared
                // subelement, sets it to 0.
                if (newValue != null && "001".equals(((DynamicObject) newValue).getString("type"))) {
                    if ("001".equals(((DynamicObject) newValue).getString("type"))) {
                        this.getModel().setValue("diffcalcdetailvalen", this.getModel().getValue("detailvalen", index), index);
                    }
                } else {
                    this.getModel().setValue("diffcalcdetailvalen", 0, index);
                }
                break;
            case "detailvalen": {
                if (newValue == null) {
                    break;
                }

                DynamicObject subElementDy = (DynamicObject) this.getModel().getValue("subelement", index);
                if (subElementDy != null) {
                    String type = subElementDy.getString("type");
                    // The detail base is mirrored into the difference detail base only for
                    // material subelements and only while the summary row the detail row sits
                    // under (the current entryentity row) is not marked manual.
                    if ("001".equals(type)) {
                        String diffSubCalcIsMannual = this.getPageCache().get("diffCalcIsMannual" + this.getModel().getEntryCurrentRowIndex("entryentity"));
                        if (!"1".equals(diffSubCalcIsMannual)) {
                            this.getModel().setValue("diffcalcdetailvalen", newValue, index);
                            this.getView().updateView("diffcalcdetailvalen", index);
                        }
                    }
                }
                break;
            }
            case "diffcalcdetailvalen": {
                if (newValue == null) {
                    break;
                }

                // The difference detail base is allowed only on rows with a subelement of type
                // "001". Otherwise the error names the 1-based row and resets the value to 0
                // inside init, so the reset does not run this case again.
                DynamicObject subElementDy = (DynamicObject) this.getModel().getValue("subelement", index);
                if (subElementDy == null) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择成本子要素明细第%s行成本子要素。", "EquivalentEditPlugin_14", "macc-sca-form", new Object[0]), String.valueOf(index + 1)));
                    this.getModel().beginInit();
                    this.getModel().setValue("diffcalcdetailvalen", 0, index);
                    this.getModel().endInit();
                } else {
                    String type = subElementDy.getString("type");
                    if (!"001".equals(type)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("成本子要素明细第%s行成本子要素，属性不为物料，差异分摊明细分配标准只支持物料类型的子要素。", "EquivalentEditPlugin_15", "macc-sca-form", new Object[0]), String.valueOf(index + 1)));
                        this.getModel().beginInit();
                        this.getModel().setValue("diffcalcdetailvalen", 0, index);
                        this.getModel().endInit();
                    }
                }
                break;
            }
            case "org":
                // A new accounting org changes whether the production org is shown and required,
                // and clears it when multi-factory is off.
                changeManuorgStatus();
                break;
            // 成本中心
            case "costcenter":
                // A new cost center invalidates the row's cost object, total base and detail rows,
                // which are all cleared.
                this.getModel().setValue("costobject", null, index);
                this.getModel().setValue("totalvalen", null, index);
                changeData.getDataEntity().getDynamicObjectCollection("entryentitydetail").clear();
                this.getView().updateView("entryentitydetail");
                break;
            default:
                break;
        }

    }

    /**
     * 设置期间为当前期间
     */
    private void setPeriod() {
        // 期间默认当前
        Long currPeriod = this.getCurrPeriod();
        // When getCurrPeriod reports 0 the period is cleared; otherwise it is set to the current
        // period and the field is refreshed.
        if (currPeriod == 0L) {
            getModel().setValue("period", null);
        } else {
            getModel().setValue("period", currPeriod);
            getView().updateView("period");
        }
    }

    /**
     * 执行操作之前
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Every operation rewrites the "copy" flag, so only a copy leaves it set for
        // beforeBindData of the form it opens.
        if ("copy".equals(operateKey)) {
            this.getView().getPageCache().put("copy", "copy");
        } else {
            this.getView().getPageCache().put("copy", null);
        }
        DynamicObject costaccount;
        boolean flag;
        boolean enableMulFactory;
        switch (operateKey) {
            case "new":
                // Creating a bill needs the user's new permission on sca_equivalent in the sca
                // app; without it the operation is cancelled.
                flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(), "sca", "sca_equivalent");
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“约当系数处理”的“新增”操作的功能权限。", "EquivalentEditPlugin_10", "macc-sca-form", new Object[0]));
                    e.setCancel(true);
                    return;
                }
               break;
            case "save":
                costaccount = (DynamicObject) this.getModel().getValue("costaccount");
                if (costaccount != null) {
                    // On save, multi-factory is looked up from the cost account, not from the org
                    // as in the lookup and visibility code; when it is on, a missing production
                    // org cancels the save.
                    enableMulFactory = CostAccountHelper.isEnableMulFactory((Long) costaccount.getPkValue());
                    if (enableMulFactory) {
                        Object manuorg = this.getModel().getValue("manuorg");
                        if (manuorg == null) {
                            e.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("请选择生产组织。", "EquivalentEditPlugin_1", "macc-sca-form", new Object[0]));
                            return;
                        }
                    }
                }

                // After the production-org check passes, save also needs at least one summary row.
                this.checkSaveValue(e);
               break;
            default:
               break;
        }

    }

    /**
     * 切换生产组织回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "changeConfirmCallBacks":
                // Yes deletes both the summary and detail entries. No restores the previous value
                // from the page cache inside init so the switch confirmation is not raised again,
                // and an org restore re-applies the production-org rules.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().deleteEntryData("entryentitydetail");
                } else {
                    String fileName = getPageCache().get("fileName");
                    getModel().beginInit();
                    getModel().setValue(fileName, getPageCache().get("oldFileValue"));
                    getModel().endInit();
                    getView().updateView(fileName);
                    if ("org".equals(fileName)) {
                        changeManuorgStatus();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * 校验数据的必录项
     *
     * @param e
     */
    private void checkSaveValue(BeforeDoOperationEventArgs e) {
        // 综合约当系数,明细分录无顺序要求,只要有值就可以保存
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Saving passes with one or more summary rows, whatever their order; an empty entry shows
        // the tip and cancels the save.
        if (!CollectionUtils.isEmpty(entryentity) && entryentity.size() >= 1) {
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("未填写综合约当系数和明细约当系数,请填写完整。", "EquivalentEditPlugin_11", "macc-sca-form", new Object[0]));
        e.setCancel(true);

    }
}
