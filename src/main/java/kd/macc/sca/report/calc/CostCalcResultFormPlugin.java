/*
 * Runs a cost-calculation result report form: it scopes each lookup (F7) field by what is already
 * chosen, fills defaults when the accounting organization or cost book changes, and requires org,
 * cost book, currency and period before any query. On the fact-cost form variant, processRowData
 * prorates difference columns by completed quantity, recomputes actual cost, and fills subtotal
 * rows from sums gathered in a first pass. Toolbar jump buttons merge the current query's filter
 * values with values from the selected rows and open a detail report in a new tab with them as
 * custom parameters. A form opened with the fromCalcResultRpt parameter fills its filter from
 * those parameters and searches at once.
 */
package kd.macc.sca.report.calc;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 成本核算结果报表插件
 */
public class CostCalcResultFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by afterQuery, to record a failure to write the operation log.
     */
    protected static final Log logger = LogFactory.getLog(CostCalcResultFormPlugin.class);

    // 日志服务接口
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * Registers this plugin as the F7 pre-selection listener on every lookup field that
     * beforeF7Select handles, and registers the "toolbarap" toolbar so that itemClick receives
     * button presses. Every control except fmaterial is dereferenced without a null check, so the
     * form is expected to contain all of them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(this);

        BasedataEdit costaccount = (BasedataEdit) this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit costcenter = (BasedataEdit) this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit costobject = (BasedataEdit) this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit) this.getControl("fmaterial");
        // The material control is the only one allowed to be missing. When getControl returns
        // null, no listener is added and the fmaterial case in beforeF7Select is never reached.
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        // 工具栏按钮点击监听
        addItemClickListeners("toolbarap");
        BasedataEdit period = (BasedataEdit) this.getControl("fperiod");
        period.addBeforeF7SelectListener(this);

        BasedataEdit profitCenter = (BasedataEdit) this.getControl("profitcenter");
        profitCenter.addBeforeF7SelectListener(this);
    }

     /**
      * The order of checks matters. A jump from skipToReportPage fills the filter and searches,
      * and it returns before profit-center visibility or defaults are touched. Otherwise
      * profit-center visibility is set first. Defaults from initQueryInfo are applied only when no
      * query parameter exists and no org is chosen, so values that are already present are never
      * overwritten.
      */
     @Override
    public void afterBindData(EventObject e) {
         super.afterBindData(e);
         ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
         Map<String, Object> customParams = reportShowParameter.getCustomParams();
         // Only the presence of the key counts; skipToReportPage puts Boolean.TRUE under it.
         if (customParams != null && customParams.get("fromCalcResultRpt") != null) {
             this.assignQueryValAndSearch(customParams);
             return;
         }
         this.setProfitCenterVisible();
         ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
         // An existing query parameter means filter values are already in place, so defaults must
         // not replace them.
         if (reportQueryParam != null) {
             return;
         }
        // An org that is already bound is kept, and the login-org defaults are skipped.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org != null) {
            return;
        }
        this.initQueryInfo();
    }

    /**
     * 成本账簿启用利润中心时显示利润中心，否则隐藏并清空
     */
    private void setProfitCenterVisible() {
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        boolean profitCenterCostAccount = false;
        // A cost book with an empty id is treated like no cost book. The helper is not called, and
        // the field ends up hidden and cleared.
        if (costAccount != null && !CadEmptyUtils.isEmpty(costAccount.getLong("id"))) {
            profitCenterCostAccount = ProfitCenterHelper.isProfitCenterCostAccount(costAccount.getLong("id"));
        }
        getView().setVisible(profitCenterCostAccount, "profitcenter");
        if (!profitCenterCostAccount) {
            // Clearing the hidden field ensures that a profit center chosen under an earlier cost
            // book is not carried into the next query.
            this.getModel().setValue("profitcenter", null);
        }
    }

    /**
     * 查询执行后，记录日志
     * @param queryParam
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Builds a localized operation name and description and writes an operation log for entity
        // "sca_calcresultrpt" after each query. Any exception is caught and logged, so a logging
        // failure does not change the report result.
        super.afterQuery(queryParam);
        // 写日志
        try {
            String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "CostCalcResultFormPlugin_2", "macc-sca-form", new Object[0]), "CostCalcResultFormPlugin_10", "macc-sca-form", new Object[0]);
            String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功", "CostCalcResultFormPlugin_11", "macc-sca-form", new Object[0]), "CostCalcResultFormPlugin_11", "macc-sca-form", new Object[0]);
            WriteLogUtils.writeLog(logService, RequestContext.get(),opName, opDescription, "sca_calcresultrpt", this.getModel());
        } catch (Exception ex) {
            // 日志信息不影响业务
            logger.error("查询失败", ex);
        }
    }

    /**
     * Returns the name of the form model's data entity type. filterOrg, filterManuorg and
     * filterCostcenter use it as the entity number for permission-scoped org lookups.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }
    /**
     * 拓展报表插件新增按钮event
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles the three jump buttons in a fixed order: permission check, row selection check,
        // query-level filter values, row-level values, merge, Set-to-array conversion, then
        // opening the target form. Any other item key does nothing beyond the base handling.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 跳转到明细报表
        if ("skiptopart".equals(itemKey)
                || "skiptoall".equals(itemKey)
                || "skiptoitem".equals(itemKey)) {
            // checkPermission maps each button to its own target entity, so a user may be allowed
            // one jump and denied another.
            boolean hasPerm = checkPermission(itemKey);
            if (!hasPerm) {
                getView().showTipNotification(ResManager.loadKDString("没有权限。", "CostCalcResultFormPlugin_4", "macc-sca-form", new Object[0]));
                return;
            }

            ReportList reportList = this.getControl("reportlistap");
            int[] selectedRows = reportList.getEntryState().getSelectedRows();
            if (CadEmptyUtils.isEmpty(selectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请选择明细成本核算对象。", "CostCalcResultFormPlugin_5", "macc-sca-form", new Object[0]));
                return;
            }
            IReportListModel reportListModel = reportList.getReportModel();
            ReportQueryParam reportQueryParam = reportListModel.getReportQueryParam();

            Map<String, Object> commonFilterMap = getCommonFilterMap(reportQueryParam);
            Map<String, Set<Object>> dataFilterMap = getDataFilterMap(reportList, selectedRows);
            // Only selected rows that have a cost object contribute values. If the user selects
            // only subtotal rows, the map is empty and an error is shown instead of opening an
            // unfiltered detail report.
            if (dataFilterMap.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择明细成本核算对象。", "CostCalcResultFormPlugin_5", "macc-sca-form", new Object[0]));
                return;
            }
            // 层级最低选择值覆盖上一层级选择值
            Map<String, Object> filterMap = getMinFilterMap(commonFilterMap, dataFilterMap);

            // Converts every Set value into an Object array before the map is handed over as
            // custom parameters.
            filterMap = dealValueType(filterMap);

            skipToReportPage(filterMap, itemKey);
        }
    }

    /**
     * The four listed fields must all be filled according to CalcRptHelper.verifyMustInput. Only
     * after that check passes do the base class's checks run, and a failure stops the query with a
     * tip.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> props = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "fperiod"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CostCalcResultFormPlugin_6", "macc-sca-form", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * 过滤条件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the property name. The handled names match the controls registered in
        // registerListener. A name with no case gets no extra filter and the lookup opens
        // unrestricted.
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case "org":
                this.filterOrg(beforeF7SelectEvent);
                break;
            case "manuorg":
                this.filterManuorg(beforeF7SelectEvent);
                break;
            case "costaccount":
                this.filterCostaccount(beforeF7SelectEvent);
                break;
            case "fcostcenter":
                this.filterCostcenter(beforeF7SelectEvent);
                break;
            case "fcostobject":
                this.filterCostobject(beforeF7SelectEvent);
                break;
            case "fmaterial":
                this.filterMaterial(beforeF7SelectEvent);
                break;
            case "fperiod":
                this.filterPeriod(beforeF7SelectEvent);
                break;
            case "profitcenter":
                this.filterProfitCenter(beforeF7SelectEvent);
                break;
                default:
        }

    }

    /**
     * 核算组织过滤
     * @param evt
     */
    private void filterOrg(BeforeF7SelectEvent evt) {
        // Limits the org lookup to the account orgs the current user has permission on, for this
        // form's entity and app.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
        listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
    }

    /**
     * 生产组织过滤
     *
     * @param evt
     */
    private void filterManuorg(BeforeF7SelectEvent evt) {
        // Production orgs depend on the accounting org, so the lookup is cancelled with a tip
        // until an org is chosen.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalcResultFormPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Only production orgs that the user has permission on under the chosen accounting org are
        // offered.
        List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), this.getBillEntityId());
        QFilter filter = new QFilter("id", "in", manuOrg);
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 成本账簿过滤
     *
     * @param evt
     */
    private void filterCostaccount(BeforeF7SelectEvent evt) {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalcResultFormPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Cancelled without an org. Otherwise the filter comes from StartCostHelper for the chosen
        // org and app code "sca".
        QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca");
        listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
    }

    /**
     * 成本中心过滤
     *
     * @param evt
     */
    private void filterCostcenter(BeforeF7SelectEvent evt) {
        // Three cases, in this order. If an org and a cost book are set and
        // GroupCostHelper.isEliminPrice is true for the book, the group cost-center filter is
        // used. If there is no org, the lookup is cancelled. Otherwise filtering depends on
        // whether the org has multiple factories. An org with no cost book therefore falls through
        // to the last case.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (org != null && costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
            QFilter costCenterFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            listShowParameter.getListFilterParameter().getQFilters().add(costCenterFilter);
        } else if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "CostCalcResultFormPlugin_7", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        } else {
            long orgId = org.getLong("id");
            List<Long> permProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), this.getBillEntityId());

            // For a multi-factory org, the selected production orgs take priority. Without them,
            // all production orgs the user may see are used. If there are none of those either, a
            // fixed accountorg = -1 filter is added instead.
            if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                DynamicObjectCollection manuDyCol = this.getModel().getDataEntity().getDynamicObjectCollection("manuorg");
                if (manuDyCol != null && manuDyCol.size() != 0) {
                    List<Long> manuOrgIds = new ArrayList<>();
                    for (DynamicObject dynamicObject : manuDyCol) {
                        // Each manuorg entry holds the production org under fbasedataid, and its
                        // id is collected for the cost-center filter.
                        manuOrgIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    QFilter costCenterQf = CostCenterHelper.getCostCenterFilter(orgId,manuOrgIds,this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                    listShowParameter.getListFilterParameter().getQFilters().add(costCenterQf);
                } else if (permProOrgsByAccOrg != null && permProOrgsByAccOrg.size() != 0) {
                    QFilter costCenterQf = CostCenterHelper.getCostCenterFilter(orgId,permProOrgsByAccOrg,this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                    listShowParameter.getListFilterParameter().getQFilters().add(costCenterQf);
                } else {
                    QFilter qf = new QFilter("accountorg", "=", -1L);
                    listShowParameter.getListFilterParameter().getQFilters().add(qf);
                }
            } else {
                // For an org without multiple factories, no production org list is passed, and the
                // filter is narrowed further to orgduty 4.
                QFilter orgQf = CostCenterHelper.getCostCenterFilter(orgId, null,this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                orgQf.and(new QFilter("orgduty", "=", Long.valueOf(4L)));
                listShowParameter.getListFilterParameter().getQFilters().add(orgQf);
            }
        }
    }

    /**
     * 成本对象过滤
     *
     * @param evt
     */
    private void filterCostobject(BeforeF7SelectEvent evt) {
        this.setCostObjectBeforeF7Select(evt);
    }

    /**
     * 物料过滤
     * @param evt
     */
    private void filterMaterial(BeforeF7SelectEvent evt) {
        this.setMaterialBeforeF7Select(evt);
    }

    /**
     * 期间过滤
     *
     * @param evt
     */
    private void filterPeriod(BeforeF7SelectEvent evt) {
        // The period lookup needs both the org and the cost book. The org is checked first, so
        // only one tip shows at a time.
        DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (CadEmptyUtils.isEmpty(accountOrg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalcResultFormPlugin_0", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        } else if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostCalcResultFormPlugin_1", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        } else {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Both primary keys are converted through String to Long, so the helper receives Long
            // whatever numeric type getPkValue returns.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
        }
    }

    /**
     * 利润中心过滤
     *
     * @param evt
     */
    private void filterProfitCenter(BeforeF7SelectEvent evt) {
        // Profit centers are offered only when a cost book is chosen, and only those
        // ProfitCenterHelper links to that book's id.
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostCalcResultFormPlugin_1", "macc-sca-form", new Object[0]));
            evt.setCancel(true);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<Long> profitCenterId = ProfitCenterHelper.getProfitCenterIdsByCostAccount(costAccount.getLong("id"));
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", profitCenterId));
        }
    }

    /**
     * 字段值变化后联动赋值
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, as the new value. Changing the org
        // refreshes manuorg visibility, sets the cost book from the new org, clears manuorg and
        // rechecks profit-center visibility. Changing the cost book sets currency and period, then
        // rechecks profit-center visibility.
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                this.configManuOrg();
                this.setCostAccount(newValue);
                // Selected production orgs belong to the previous accounting org, so they are
                // cleared.
                this.getModel().setValue("manuorg", (DynamicObject)null);
                setProfitCenterVisible();
                break;
            case "costaccount":
                this.setCurrencyAndPeriod(newValue);
                setProfitCenterVisible();
                break;
            case "manuorg":
                // filterCostcenter scopes cost centers by the selected production orgs, so a
                // change there invalidates the cost centers already chosen.
                this.getModel().setValue("fcostcenter", (DynamicObject)null);
                break;
            default:
        }
    }

    /**
     * 报表处理数据
     * @param gridPK
     * @param rowData
     * @param queryParam
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Runs only on form "sca_calcresultrpt_fact". The first pass adjusts and sums rows that
        // have a cost object. The second pass writes those sums into rows without one. Sums must
        // be complete before any subtotal row is written, which is why two loops are needed.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (formId.equals("sca_calcresultrpt_fact")) {
            Map<Long, BigDecimal[]> diffSumMap = new HashMap<>();
            for (DynamicObject dObj : rowData) {
                DynamicObject costobject = dObj.getDynamicObject("costobject");
                if (costobject == null) {
                    continue;
                }
                // 业务状态为A的成本对象，成本更新差异置零
                if("A".equals(costobject.getString("bizstatus"))){
                    dObj.set("currper_costupdatediff",BigDecimal.ZERO);
                    dObj.set("totalfinish_costupdatedif",BigDecimal.ZERO);
                }
                BigDecimal pdcompqty = dObj.getBigDecimal("pdcompqty");
                BigDecimal pdendqty = dObj.getBigDecimal("pdendqty");
                // A negative ending quantity is treated as zero, so it cannot raise a rate above
                // the completed share.
                if(pdendqty.compareTo(BigDecimal.ZERO) < 0) {
                    pdendqty = BigDecimal.ZERO;
                }
                BigDecimal totalqty = dObj.getBigDecimal("totalqty");
                // Both rates are rounded HALF_UP to the unit's precision. With precision 0, a
                // share of 0.75 rounds to 1, which leaves the differences unprorated.
                int precision = dObj.getDynamicObject("unit").getInt("precision");
                BigDecimal cursum = pdcompqty.add(pdendqty);
                BigDecimal totalsum = totalqty.add(pdendqty);
                // Example: pdcompqty 30, pdendqty 10, precision 2. Then cursum is 40, the rate is
                // 0.75, and a currper_orderdiff of 200 becomes 150. When cursum is not positive,
                // the three current-period differences stay as they are.
                if (cursum.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal curr_rate = pdcompqty.divide(cursum, precision, RoundingMode.HALF_UP);
                    dObj.set("currper_orderdiff", dObj.getBigDecimal("currper_orderdiff").multiply(curr_rate));
                    dObj.set("currper_invoicediff", dObj.getBigDecimal("currper_invoicediff").multiply(curr_rate));
                    dObj.set("currper_feediff", dObj.getBigDecimal("currper_feediff").multiply(curr_rate));
                }

                // Example: totalqty 90, pdendqty 10. Then totalsum is 100 and the rate is 0.90, so
                // a totalfinish_feediff of 50 becomes 45. A non-positive total leaves the values
                // unchanged.
                if (totalsum.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal total_rate = totalqty.divide(totalsum, precision, RoundingMode.HALF_UP);
                    dObj.set("totalfinish_orderdiff", dObj.getBigDecimal("totalfinish_orderdiff").multiply(total_rate));
                    dObj.set("totalfinish_invoicediff",dObj.getBigDecimal("totalfinish_invoicediff").multiply(total_rate));
                    dObj.set("totalfinish_feediff",dObj.getBigDecimal("totalfinish_feediff").multiply(total_rate));
                }
                // Fact costs are computed after proration, so they include the prorated order,
                // invoice and fee differences.
                dObj.set("currper_factcost", getFactCost(dObj, true));
                dObj.set("totalfinish_factcost", getFactCost(dObj, false));

                // Summing happens after all adjustments, so subtotals match the adjusted detail
                // rows.
                sumDiff2Map(dObj, diffSumMap);
            }

            // 设置合计行的值
            for (DynamicObject dObj : rowData) {
                // A row without a cost object is a subtotal row. If it also has no cost center, it
                // takes the sums keyed by its period id; otherwise it takes the sums keyed by its
                // cost center id.
                DynamicObject costobject = dObj.getDynamicObject("costobject");
                if (costobject == null) {
                    DynamicObject costcenter = dObj.getDynamicObject("costcenter");
                    DynamicObject period = dObj.getDynamicObject("period");
                    if (costcenter == null) {
                        BigDecimal[] differs = diffSumMap.get(period.getLong("id"));
                        setSumRowDiffData(dObj, differs);
                    } else {
                        BigDecimal[] differs = diffSumMap.get(costcenter.getLong("id"));
                        setSumRowDiffData(dObj, differs);
                    }
                }
            }
        }
    }

    /**
     * 功能权限控制
     *
     * @param itemKey
     * @return
     */
    private boolean checkPermission(String itemKey) {
        // Maps the button key to a target entity number and asks PermissionServiceHelper whether
        // the current user holds the permission item given by the fixed id for that entity in this
        // app. itemClick calls this only with the three keys handled here.
        String userId = RequestContext.get().getUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityNum = "";
        if ("skiptopart".equals(itemKey)) {
            entityNum = "sca_calcdetailitemprt";
        } else if ("skiptoall".equals(itemKey)) {
            entityNum = "sca_calcallitemrpt";
        } else if ("skiptoitem".equals(itemKey)) {
            entityNum = "sca_calcresultrpt_detail";
        }
        return PermissionServiceHelper.hasSpecificPerm(Long.parseLong(userId), appId, entityNum, "47150e89000000ac");
    }

    /**
     * Replaces each Set value with an Object array of its elements, and modifies the map it is
     * given. Putting a value under a key that already exists does not change the map's structure,
     * so iterating over entrySet while doing so is allowed.
     */
    private Map<String, Object> dealValueType(Map<String, Object> filterMap) {
        for (Map.Entry<String, Object> entry : filterMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Set) {
                value = ((Set<Object>) value).toArray(new Object[0]);
                filterMap.put(entry.getKey(), value);
            }
        }
        return filterMap;
    }

    /**
     * Period and cost object from the query are replaced wholesale by the sets collected from the
     * selected rows. Business status is filled only when the query left it empty and all selected
     * rows share one status: statuses {A} give "A", while {A, B} leave it empty. getDataFilterMap
     * adds all three keys together, so a non-empty row map has each of them.
     */
    private Map<String, Object> getMinFilterMap(Map<String, Object> commonFilterMap, Map<String, Set<Object>> dataFilterMap) {

        for (Map.Entry<String, Object> entry : commonFilterMap.entrySet()) {
            if ("fperiod".equals(entry.getKey())) {
                commonFilterMap.put(entry.getKey(), dataFilterMap.get(entry.getKey()));
            }
            if ("fcostobject".equals(entry.getKey())) {
                commonFilterMap.put(entry.getKey(), dataFilterMap.get(entry.getKey()));
            }
            if ("fbizstatus".equals(entry.getKey())) {
                Set<Object> value = dataFilterMap.get(entry.getKey());
                if (StringUtils.isEmpty(entry.getValue()) && value.size() == 1) {
                    commonFilterMap.put(entry.getKey(), value.iterator().next());
                }
            }
        }
        return commonFilterMap;
    }

    /**
     * Chooses the target form and caption from the button key and opens the report in a new main
     * tab. The whole filter map becomes the custom parameters, plus the fromCalcResultRpt flag
     * that afterBindData checks to take its fill-and-search path, and a "source" parameter set to
     * "HyperLink".
     */
    private void skipToReportPage(Map<String, Object> filterMap, String itemKey) {
        String formId = "";
        String caption = "";
        if ("skiptopart".equals(itemKey)) {
            formId = "sca_calcdetailitemprt";
            caption = ResManager.loadKDString("成本计算明细分项表", "CostCalcResultFormPlugin_12", "macc-sca-form", new Object[0]);
        } else if ("skiptoall".equals(itemKey)) {
            formId = "sca_calcallitemrpt_new";
            caption = ResManager.loadKDString("成本计算明细综合表", "CostCalcResultFormPlugin_13", "macc-sca-form", new Object[0]);
        } else if ("skiptoitem".equals(itemKey)) {
            formId = "sca_calcresultrpt_detail";
            caption = ResManager.loadKDString("成本分项查询（成本还原）", "CostCalcResultFormPlugin_10", "macc-sca-form", new Object[0]);
        }
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        // 目标报表
        reportShowParameter.setFormId(formId);
        // 显示方式(主页新标签页)
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        filterMap.put("fromCalcResultRpt", Boolean.TRUE);
        reportShowParameter.setCustomParams(filterMap);
        reportShowParameter.setCaption(caption);
        reportShowParameter.setCustomParam("source", "HyperLink");
        this.getView().showForm(reportShowParameter);
    }

    /**
     * For each selected row that has a cost object, adds the period, the cost object and the cost
     * object's business status to one set per key. Duplicates collapse, so two rows from one
     * period with different cost objects give fperiod {p} and fcostobject {c1, c2}.
     */
    private Map<String, Set<Object>> getDataFilterMap(ReportList reportList, int[] selectedRows) {
        IReportListModel reportListModel = reportList.getReportModel();
        Map<String, Set<Object>> resultMap = new HashMap<>();

        for (int i = 0; i < selectedRows.length; i++) {
            DynamicObject rowData = reportListModel.getRowData(selectedRows[i]);
            DynamicObject period = rowData.getDynamicObject("period");
            DynamicObject costobject = rowData.getDynamicObject("costobject");
            if(costobject != null) {
                String bizstatus = costobject.getString("bizstatus");
                putIntoMap(resultMap, "fperiod", period);
                putIntoMap(resultMap, "fcostobject", costobject);
                putIntoMap(resultMap, "fbizstatus", bizstatus);
            }
        }
        return resultMap;
    }

    /**
     * 将key和value放入map中
     * @param resultMap
     * @param key
     * @param value
     */
    private void putIntoMap(Map<String, Set<Object>> resultMap, String key, Object value) {
        // A DynamicObject is reduced to its primary key, so the same record from several rows is
        // stored once in the HashSet. A null value is not unwrapped and is stored as a null
        // element.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (resultMap.get(key) != null) {
            resultMap.get(key).add(value);
        } else {
            Set<Object> valueSet = new HashSet<>();
            valueSet.add(value);
            resultMap.put(key, valueSet);
        }
    }

    /**
     * Reads nine filter items from the executed query through CalcRptHelper and stores whatever
     * each returns, null included, under the form's own field names. Those are the keys that
     * getMinFilterMap adjusts and assignQueryValAndSearch later reads back.
     */
    private Map<String, Object> getCommonFilterMap(ReportQueryParam reportQueryParam) {
        Map<String, Object> keyValMap = new HashMap<>();
        FilterInfo filterInfo = reportQueryParam.getFilter();

        Object orgVal = CalcRptHelper.getFilterItemValue(filterInfo, "org");
        Object manuOrgVal = CalcRptHelper.getFilterItemValue(filterInfo, "manuorg");
        Object costAccountVal = CalcRptHelper.getFilterItemValue(filterInfo, "costaccount");
        Object currencyVal = CalcRptHelper.getFilterItemValue(filterInfo, "currency");
        Object periodVal = CalcRptHelper.getFilterItemValue(filterInfo, "fperiod");
        Object costCenterVal = CalcRptHelper.getFilterItemValue(filterInfo, "fcostcenter");
        Object costObjectVal = CalcRptHelper.getFilterItemValue(filterInfo, "fcostobject");
        Object materialVal = CalcRptHelper.getFilterItemValue(filterInfo, "fmaterial");
        Object bizStatusVal = CalcRptHelper.getFilterItemValue(filterInfo, "fbizstatus");

        keyValMap.put("org", orgVal);
        keyValMap.put("manuorg", manuOrgVal);
        keyValMap.put("costaccount", costAccountVal);
        keyValMap.put("currency", currencyVal);
        keyValMap.put("fperiod", periodVal);
        keyValMap.put("fcostcenter", costCenterVal);
        keyValMap.put("fcostobject", costObjectVal);
        keyValMap.put("fmaterial", materialVal);
        keyValMap.put("fbizstatus", bizStatusVal);

        return keyValMap;
    }

    /**
     * 成本对象的范围：
     * 1、成本账簿启用集团成本时，按集团组织与成本账簿过滤
     * 2、否则核算组织一致，成本账簿一致或为空；已选成本中心、物料时再按其过滤
     * @param beforeF7SelectEvent
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The org and the cost book are required, in that order. With a group cost book, the group
        // filter is the only one applied, and the method returns before the cost-center and
        // material narrowing.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject datamodel = this.getModel().getDataEntity();
        DynamicObject org = datamodel.getDynamicObject("org");
        DynamicObject costAccount = datamodel.getDynamicObject("costaccount");
        DynamicObjectCollection costcenters = datamodel.getDynamicObjectCollection("fcostcenter");
        DynamicObjectCollection materials = datamodel.getDynamicObjectCollection("fmaterial");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostCalcResultFormPlugin_0", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        if (CadEmptyUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostCalcResultFormPlugin_1", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        if (GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
            QFilter grpFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), costAccount.getLong("id"), "cad_costobject");
            listShowParameter.getListFilterParameter().getQFilters().add(grpFilter);
            return;
        }

        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        // Cost objects saved with cost book 0 match any chosen cost book, alongside those saved
        // with the chosen one.
        QFilter costAccountFilter = new QFilter("costaccount", "=", costAccount.getPkValue()).or("costaccount", "=", Long.valueOf(0L));

        listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
        listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
        if (!CollectionUtils.isEmpty(costcenters)) {
            // Takes the value at property index 2 of each selected cost-center entry as the id
            // list for the "in" filter.
            List<Object> ids = costcenters.stream().map(e -> e.get(2)).collect(Collectors.toList());
            QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(costcenterFilter);
        }

        if (!CollectionUtils.isEmpty(materials)) {
            List<Object> materialIds = materials.stream().map(e -> e.get(2)).collect(Collectors.toList());
            QFilter materialFilter = new QFilter("material", "in", materialIds);
            listShowParameter.getListFilterParameter().getQFilters().add(materialFilter);
        }
    }

    /**
     * Always sets the "isShowAllNoOrg" parameter on the lookup. Only when cost objects are
     * selected does it load their material field from cad_costobject and restrict the material
     * lookup to those ids. With no cost objects, materials are not narrowed.
     */
    private void setMaterialBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        listShowParameter.setCustomParam("isShowAllNoOrg", "true");
        DynamicObject datamodel = this.getModel().getDataEntity();
        DynamicObjectCollection costObjects = datamodel.getDynamicObjectCollection("fcostobject");
        if (!CollectionUtils.isEmpty(costObjects)) {
            List<Object> ids = costObjects.stream().map(e -> e.get(2)).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection objects = QueryServiceHelper.query("cad_costobject", "material", new QFilter[]{idFilter});
            List<Object> materials = objects.stream().map(e -> e.get("material")).collect(Collectors.toList());
            QFilter materialFitler = new QFilter("id", "in", materials);
            listShowParameter.getListFilterParameter().getQFilters().add(materialFitler);
        }
    }

    /**
     *  根据核算组织自动选择该组织下已初始化的成本账簿（可能为空）
     * @param org
     */
    private void setCostAccount(Object org) {
        // A null org returns without clearing anything. If a cost book is found and
        // StartCostHelper.isInit confirms it for the current app, it is set. If a book is found
        // but not confirmed, the current cost book is left unchanged. If no book is found (null or
        // 0), both the cost book and the period are cleared.
        if (org == null) {
            return;
        }

        DynamicObject orgDO = (DynamicObject) org;
        Long mainBookId = OrgHelper.getCostAccountByOrg(orgDO.getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId != null && mainBookId != 0) {
            boolean isnit = StartCostHelper.isInit(mainBookId, AppIdHelper.getCurAppNum(this.getView()));
            if (isnit) {
                this.getModel().setValue("costaccount", mainBookId);
            }
        } else {
            this.getModel().setValue("costaccount", (DynamicObject)null);
            this.getModel().setValue("fperiod", (DynamicObject)null);
        }
    }

    /**
     * 本位币默认为选择的账簿的本位币；期间默认是账簿的当前期间。
     * @param costAccount
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        // With no cost book, the currency and period keep their current values. Otherwise the
        // currency comes from the book through CalcRptHelper, and setPeriod then reads the book
        // back from the model.
        if (costAccount == null) {
            return;
        }
        DynamicObject costAccountDO = (DynamicObject) costAccount;
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("currency", currency);
        this.setPeriod();
    }

    /**
     * 修改期间默认值
     * 期间 默认值为当期期间
     */
    private void setPeriod() {
        // Needs both the org and the cost book in the model. The current period is set as a
        // one-element array because fperiod is multi-valued. A null or 0 result leaves the period
        // unchanged.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (org == null || costaccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costaccountId = costaccount.getLong("id");
        // 查询账簿当前期间
        Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
        if (currperiod != null && currperiod != 0) {
            this.getModel().setValue("fperiod", new Object[]{currperiod});
        }
    }

    private void initQueryInfo() {
        // Defaults come from the login org, and only if OrgUnitServiceHelper confirms function
        // "10" for it. The calls run in dependency order: the org is written first because
        // configManuOrg and setCostAccount read it from the model, and currency and period are
        // derived from whatever cost book setCostAccount left. The view is refreshed once at the
        // end.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            this.getModel().setValue("org", (Long)currentOrgId);
            this.configManuOrg();
            this.setCostAccount(this.getModel().getDataEntity().getDynamicObject("org"));
            this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("costaccount"));
            this.getView().updateView();
        }
    }

    private void configManuOrg() {
        // manuorg is visible only when an org is chosen and OrgHelper reports that org as
        // multi-factory; in every other case it is hidden.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setVisible(false, new String[]{"manuorg"});
        } else {
            boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (!enableMul) {
                this.getView().setVisible(false, new String[]{"manuorg"});
            } else {
                this.getView().setVisible(true, new String[]{"manuorg"});
            }
        }
    }


    private void assignQueryValAndSearch(Map<String, Object> customParams) {
        // Fills the filter from the jump parameters and then searches. Each field is written only
        // when its parameter is non-null, and each is refreshed in the view individually. All
        // writes sit between beginInit and endInit, and the search runs after endInit, so the
        // filter holds every passed value when it executes.
        this.getModel().beginInit();
        Object org = customParams.get("org");
        if (org != null) {
            this.getModel().setValue("org", org);
            this.getView().updateView("org");
        }
        Object costAccount = customParams.get("costaccount");
        if (costAccount != null) {
            this.getModel().setValue("costaccount", costAccount);
            this.getView().updateView("costaccount");
        }
        Object currency = customParams.get("currency");
        if (currency != null) {
            this.getModel().setValue("currency", currency);
            this.getView().updateView("currency");
        }
        Object fperiod = customParams.get("fperiod");
        if (fperiod != null) {
            // Multi-valued parameters are expected to arrive as JSONArray and are written as plain
            // arrays.
            JSONArray period = (JSONArray) fperiod;
            this.getModel().setValue("fperiod", period.toArray());
            this.getView().updateView("fperiod");
        }
        Object fcostcenter = customParams.get("fcostcenter");
        // Cost centers are applied only when a period was also passed.
        if (fcostcenter != null && fperiod != null) {
            JSONArray costcenter = (JSONArray) fcostcenter;
            this.getModel().setValue("fcostcenter", costcenter.toArray());
            this.getView().updateView("fcostcenter");
        }
        Object fcostObject = customParams.get("fcostobject");
        if (fcostObject != null) {
            JSONArray costobject = (JSONArray) fcostObject;
            this.getModel().setValue("fcostobject", costobject.toArray());
            this.getView().updateView("fcostobject");
        }
        Object fbizstatus = customParams.get("fbizstatus");
        if (fbizstatus != null) {
            this.getModel().setValue("fbizstatus", fbizstatus);
            this.getView().updateView("fbizstatus");
        }
        this.getModel().endInit();
        // The search goes through the report filter control, which then runs verifyQuery, so the
        // passed org, cost book, currency and period must be present for it to succeed.
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        reportFilter.search();
    }

    /**
     * Accumulates the ten difference and cost columns twice per row: once under the row's
     * cost-center id and once under its period id, in the same map. The first row for a key stores
     * a fresh array with that row's values; later rows add to it. Example: two rows under cost
     * center 1001 with currper_orderdiff 150 and 50 give an entry of 200 at index 0.
     */
    private void sumDiff2Map(DynamicObject rowData, Map<Long, BigDecimal[]> sumMap) {
        Long costcenterId = rowData.getDynamicObject("costcenter").getLong("id");
        long periodId = rowData.getDynamicObject("period").getLong("id");
        if (sumMap.containsKey(costcenterId)) {
            BigDecimal[] differs = sumMap.get(costcenterId);
            this.setDifferVal(differs, rowData, 1);
        } else {
            // 成本中心下各项差异合计
            BigDecimal[] differs = new BigDecimal[10];
            this.setDifferVal(differs, rowData, 2);
            sumMap.put(costcenterId, differs);
        }

        if (sumMap.containsKey(periodId)) {
            BigDecimal[] differs = sumMap.get(periodId);
            this.setDifferVal(differs, rowData, 1);
        } else {
            // 期间合计各项的值
            BigDecimal[] differs = new BigDecimal[10];
            this.setDifferVal(differs, rowData, 2);
            sumMap.put(periodId, differs);
        }

    }

    /**
     * 设置值
     * @param differs
     * @param rowData
     * @param flag 1：累积值，2：新赋值
     */
    private void setDifferVal(BigDecimal[] differs, DynamicObject rowData, int flag) {
        // Index layout: 0–3 are the current-period order, invoice, fee and cost-update
        // differences, 4–7 the same four for total finished, 8 is the current fact cost and 9 the
        // total fact cost. Flag 1 adds to the existing elements, flag 2 overwrites them, and any
        // other flag leaves the array unchanged.
        if (flag == 1) {
            differs[0] = differs[0].add(rowData.getBigDecimal("currper_orderdiff"));
            differs[1] = differs[1].add(rowData.getBigDecimal("currper_invoicediff"));
            differs[2] = differs[2].add(rowData.getBigDecimal("currper_feediff"));
            differs[3] = differs[3].add(rowData.getBigDecimal("currper_costupdatediff"));
            differs[4] = differs[4].add(rowData.getBigDecimal("totalfinish_orderdiff"));
            differs[5] = differs[5].add(rowData.getBigDecimal("totalfinish_invoicediff"));
            differs[6] = differs[6].add(rowData.getBigDecimal("totalfinish_feediff"));
            differs[7] = differs[7].add(rowData.getBigDecimal("totalfinish_costupdatedif"));
            differs[8] = differs[8].add(rowData.getBigDecimal("currper_factcost"));
            differs[9] = differs[9].add(rowData.getBigDecimal("totalfinish_factcost"));

        } else if (flag == 2) {
            differs[0] = rowData.getBigDecimal("currper_orderdiff");
            differs[1] = rowData.getBigDecimal("currper_invoicediff");
            differs[2] = rowData.getBigDecimal("currper_feediff");
            differs[3] = rowData.getBigDecimal("currper_costupdatediff");
            differs[4] = rowData.getBigDecimal("totalfinish_orderdiff");
            differs[5] = rowData.getBigDecimal("totalfinish_invoicediff");
            differs[6] = rowData.getBigDecimal("totalfinish_feediff");
            differs[7] = rowData.getBigDecimal("totalfinish_costupdatedif");
            differs[8] = rowData.getBigDecimal("currper_factcost");
            differs[9] = rowData.getBigDecimal("totalfinish_factcost");
        }
    }

    /**
     * Writes the ten sums back into a subtotal row, using the same index layout that setDifferVal
     * fills.
     */
    private void setSumRowDiffData(DynamicObject dObj, BigDecimal[] differs) {
        dObj.set("currper_orderdiff", differs[0]);
        dObj.set("currper_invoicediff", differs[1]);
        dObj.set("currper_feediff", differs[2]);
        dObj.set("currper_costupdatediff", differs[3]);
        dObj.set("totalfinish_orderdiff", differs[4]);
        dObj.set("totalfinish_invoicediff", differs[5]);
        dObj.set("totalfinish_feediff", differs[6]);
        dObj.set("totalfinish_costupdatedif", differs[7]);
        dObj.set("currper_factcost", differs[8]);
        dObj.set("totalfinish_factcost", differs[9]);
    }

    /**
     * Current-period fact cost is pdcompanount plus the seven current-period differences;
     * total-finished fact cost is stdamount plus the seven total-finished differences. Example:
     * pdcompanount 1000, currper_matdiff 20, currper_mancdiff -5, currper_orderdiff 150 and the
     * others 0 give 1165.
     */
    private BigDecimal getFactCost(DynamicObject rowData, boolean isCurr) {
        if(isCurr) {
            return rowData.getBigDecimal("pdcompanount").add(rowData.getBigDecimal("currper_matdiff"))
                    .add(rowData.getBigDecimal("currper_mancdiff"))
                    .add(rowData.getBigDecimal("currper_orderdiff"))
                    .add(rowData.getBigDecimal("currper_invoicediff"))
                    .add(rowData.getBigDecimal("currper_feediff"))
                    .add(rowData.getBigDecimal("currper_unabsorbdiff"))
                    .add(rowData.getBigDecimal("currper_costupdatediff"));
        } else {
            return rowData.getBigDecimal("stdamount").add(rowData.getBigDecimal("totalfinish_matdiff"))
                    .add(rowData.getBigDecimal("totalfinish_mancdiff"))
                    .add(rowData.getBigDecimal("totalfinish_orderdiff"))
                    .add(rowData.getBigDecimal("totalfinish_invoicediff"))
                    .add(rowData.getBigDecimal("totalfinish_feediff"))
                    .add(rowData.getBigDecimal("totalfinish_unabsorbdiff"))
                    .add(rowData.getBigDecimal("totalfinish_costupdatedif"));
        }
    }
}
