/*
 * Backs the list view of work-quantity collection bills (sca_workqtycollec): it limits
 * filter-panel lookups, checks permission and setup before new or import actions, runs an internal
 * import, and rounds entry quantities on screen. The search handler writes the chosen cost centers
 * as a JSON list under page-cache key "mulcostcenter", and both the toolbar check and the import
 * read that list back, falling back to all matching cost centers of the org when it is empty. The
 * import runs inside a progress dialog whose task leaves its result JSON under page-cache key
 * "responseInfo". The dialog's close callback, tagged "importResult", then reads that key to show
 * messages and refresh the list. The bill filter, sort order, frozen columns and the unaudit
 * operation's cost-account variable are set in the framework's list events.
 */
package kd.macc.sca.formplugin.allocstd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.servicehelper.WorkQtyCollectServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class WorkQtyCollecListPlugin extends BaseOrgAndCostAccountListPlugin {
    /**
     * Written to only by the outer catch in inSysImport, which logs the failure before rethrowing
     * it.
     */
    private static final Log logger = LogFactory.getLog(WorkQtyCollecListPlugin.class);
    /**
     * Action id given to the import progress dialog's close callback; closedCallBack matches on it
     * to show the import result.
     */
    private static final String closeBack_importResult = "importResult";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<Object> orgCache = getOrgCache();
        String orgId = (null == orgCache || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        Long accountOrgId = CadEmptyUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId);
        // startsWith rather than equals, so any filter field whose key begins with the prefix gets
        // the same restriction.
        if (fieldName.startsWith("manuorg")){
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        } else if(fieldName.startsWith("costcenter")){
            if (accountOrgId== 0){
                // "1=0" can match no row, so no cost center can be picked before an accounting org
                // is known.
                args.getQfilters().add(QFilter.of("1=0"));
            }else {
                args.getQfilters().add(new QFilter("orgduty","=",  5L));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "searchconfig" and "sysimport" are handled here; "sysimport" reaches inSysImport only if
        // beforeItemClick did not cancel the click.
        switch (itemKey) {
            case "searchconfig":
                this.searchConfig();
                break;
            case "sysimport":
                this.inSysImport();
                break;
            default:
                break;
        }
    }

    private void searchConfig() {
        // Does nothing when no row is selected; otherwise it passes the selected bills' primary
        // keys and this entity number to the helper.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() == 0) {
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "sca_workqtycollec", this.getView());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both "tblnew" and "sysimport" go through the same gate; cancelling evt is what stops the
        // button, and each failed check shows exactly one message.
        String key = evt.getItemKey();
        List<Object> orgCache = getOrgCache();
        String orgId = (null == orgCache || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        String costAccountId = getPageCache().get(COSTACCOUNT_FIELD);
        switch (key){
            case "tblnew":
            case "sysimport":
                // The permission is checked for the current user and the form's app on
                // sca_workqtycollec, using the fixed permission item id.
                boolean hasPerm=PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), getView().getFormShowParameter().getAppId(), "sca_workqtycollec", "47156aff000000ac");
                if (!hasPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“作业数量归集”的“新增”权限，请联系管理员。", "WorkQtyCollecListPlugin_7", "macc-sca-form"));
                    evt.setCancel(true);
                    // Breaking right after cancelling skips sysImportCheck, so a user without the
                    // right sees only the permission error.
                    break;
                }
               this.sysImportCheck(evt,orgId,costAccountId,key);
                break;
            default:
                break;
        }
    }
    /**
     * Runs the checks in order: org, cost account, cost object rules, then collection schemes.
     * Each failure shows a tip, cancels evt and returns. The scheme check applies only to
     * "sysimport", so "tblnew" passes once rules exist.
     */
    private void sysImportCheck(BeforeItemClickEvent evt,String orgId, String costAccountId,String key) {
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "WorkQtyCollecListPlugin_5", "macc-sca-form"));
            evt.setCancel(true);
            return;
        }
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "WorkQtyCollecListPlugin_6", "macc-sca-form"));
            evt.setCancel(true);
            return;
        }
        // True only for a group or crop-group cost account that also uses elimination price; such
        // accounts skip both the rule check and the scheme check below.
        Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId))) && GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));
        long accountOrgId = Long.parseLong(orgId);
        // Parses the cost centers cached by the last search. Example: "[101,102]" gives [101,102],
        // "[101]" gives [101] when its text is not empty, and "[]" leaves the list empty.
        String costCenter = getPageCache().get("mulcostcenter");
        List<Long> costCenters = new ArrayList<>(10);
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
            if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
            } else if (costCenterMultiSelect.size() == 1 && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))) {
                costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
            }
        }
        // With no cost center chosen, it falls back to every bos_costcenter id that passes the
        // org's cost-center filter for this app and entity and has status "C", is enabled and has
        // orgduty number "5".
        if (CadEmptyUtils.isEmpty(costCenters)) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(CostCenterHelper.getCostCenterFilter(accountOrgId, null, getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", true));
            filters.add(new QFilter("orgduty.number", "=","5"));
            List<Object> costCentersByOrg = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[]{}), null, -1);
            costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
        }

        // 校验是否有成本核算对象规则
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, Long.parseLong(costAccountId), costCenters);
        if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
            this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "WorkQtyCollecListPlugin_1", "macc-sca-form"),
                    "CostObjectListPlugin_6"));
            evt.setCancel(true);
            return;
        }
        // The dimension ids come from the same rules and cost centers, so the scheme lookup checks
        // exactly the set that the rule check used.
        Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);
        // 校验是否有作业数量归集方案
        List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(accountOrgId, Long.parseLong(costAccountId), calDimensionIds, "sca_workqtycollec", getView().getFormShowParameter().getAppId());
        // The key test keeps this check off the "tblnew" path; inSysImport repeats it for import
        // without the key condition.
        if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(collConfigs) && "sysimport".equals(key)) {
            this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的作业数量归集方案。", "WorkQtyCollecListPlugin_2", "macc-sca-form"), "WorkQtyCollecListPlugin_18"));
            evt.setCancel(true);
            return;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // Stores the cost centers picked in the search as a JSON list for the import checks. While
        // the org is empty the cache is left as it was.
        super.filterContainerSearchClick(e);
        List<Object> orgCache = getOrgCache();
        String orgId = (null == orgCache || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        if (!CadEmptyUtils.isEmpty(orgId)){
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e, "costcenter.id", Long.parseLong(orgId));
            getPageCache().put("mulcostcenter",SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Resetting to "[]" on init drops any earlier selection, so until a search is run the
        // import uses the whole org's cost centers.
        getPageCache().put("mulcostcenter",SerializationUtils.toJsonString(new ArrayList<>()));
    }

    /**
     * Repeats the checks of sysImportCheck, but only shows tips because there is no event to
     * cancel here, and it always checks the scheme. It then gathers production orgs and starts the
     * import in a progress dialog.
     */
    private void inSysImport() {
        try {
            List<Object> orgCache = getOrgCache();
            String orgId = (null == orgCache || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
            String costAccountId = getPageCache().get(COSTACCOUNT_FIELD);
            if (CadEmptyUtils.isEmpty(orgId)) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "WorkQtyCollecListPlugin_5", "macc-sca-form"));
                return;
            }
            if (CadEmptyUtils.isEmpty(costAccountId)) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空。", "WorkQtyCollecListPlugin_6", "macc-sca-form"));
                return;
            }
            // Same group-account rule as in sysImportCheck: such accounts go on even without rules
            // or schemes.
            Boolean isEliminPriceGrpAccount = (GroupCostHelper.isGroupCostAccount(Long.parseLong(costAccountId)) || GroupCostHelper.isCropGroupCostAccount(Long.parseLong(costAccountId))) && GroupCostHelper.isEliminPrice(Long.parseLong(costAccountId));
            long accountOrgId = Long.parseLong(orgId);
            String costCenter = getPageCache().get("mulcostcenter");
            List<Long> costCenters = new ArrayList<>(10);
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
                if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                    costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
                } else if (costCenterMultiSelect.size() == 1 && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))) {
                    costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
                }
            }
            if (CadEmptyUtils.isEmpty(costCenters)) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(CostCenterHelper.getCostCenterFilter(accountOrgId, null, getView().getFormShowParameter().getAppId(), this.getBillEntityId()));
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", true));
                filters.add(new QFilter("orgduty.number", "=","5"));
                List<Object> costCentersByOrg = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[]{}), null, -1);
                costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
            }

            // 校验是否有成本核算对象规则
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, Long.parseLong(costAccountId), costCenters);
            if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "WorkQtyCollecListPlugin_1", "macc-sca-form"),
                        "CostObjectListPlugin_6"));
                return;
            }
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);
            // 校验是否有作业数量归集方案
            List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(accountOrgId, Long.parseLong(costAccountId), calDimensionIds, "sca_workqtycollec", getView().getFormShowParameter().getAppId());
            if (!isEliminPriceGrpAccount && CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的作业数量归集方案。", "WorkQtyCollecListPlugin_2", "macc-sca-form"), "WorkQtyCollecListPlugin_18"));
                return;
            }

            // Production orgs are gathered only when the org runs several factories. With no
            // cached production org, all orgs the user may use are taken; otherwise only the
            // cached one. For any other org the list stays empty.
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
            List<Long> manuOrgs = new ArrayList<>(10);
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(getPageCache().get(MANUORG_FIELD))) {
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId,this.getBillEntityId(), getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(getPageCache().get(MANUORG_FIELD))) {
                manuOrgs.add(Long.parseLong(getPageCache().get(MANUORG_FIELD)));
            }
            // appNum, progressId, the cost centers and the production orgs are fixed before the
            // lambda, so the background task uses exactly the values checked above.
            String appNum = AppIdHelper.getCurAppNum(getView());
            // A fresh UUID ties this run's progress dialog to the service's progress and error
            // reports.
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("导入数据", "WorkQtyCollecListPlugin_3", "macc-sca-form"), () -> {
                // The map is serialized into the page cache on success and on failure alike. A
                // failure adds two "error" entries, the raw exception text and the localized
                // "import failed" text, and also shows the error on the progress dialog.
                Map<String, String> responseInfo = new HashMap<>(2);
                try {
                    responseInfo = WorkQtyCollectServiceHelper.importWorkQtyCollect(accountOrgId, Long.parseLong(costAccountId), costCenters, manuOrgs, appNum, progressId);
                } catch (Exception e) {
                    MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                    MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("导入失败：%s", "WorkQtyCollecListPlugin_4", "macc-sca-form"), e.toString()), responseInfo);
                    ProgressHelper.showError(progressId, e.getMessage());
                }
                String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                // The page cache carries the result from the background task to closedCallBack,
                // which runs after the dialog closes.
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), WorkQtyCollecListPlugin.closeBack_importResult));
        } catch (Exception ex) {
            // Logs, then rethrows, so a failure in the checks or in starting the dialog still
            // reaches the framework.
            logger.error("从内部系统导入报错：", ex);
            throw ex;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the import dialog's action is handled. If no result was cached, nothing is shown;
        // otherwise the messages appear and billlistap is refreshed.
        switch (actionId) {
            case WorkQtyCollecListPlugin.closeBack_importResult:
                BillList billList = (BillList) this.getControl("billlistap");
                String responseInfoStr = getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                MsgUtils.showMsgAndRefresh(responseInfo, getView(), billList);
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The production-org condition from the base class is added only when it returns one.
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        List<Object> orgCache = getOrgCache();
        String orgId = (null == orgCache || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
        Long costAccountId = CadEmptyUtils.isEmpty(getPageCache().get(COSTACCOUNT_FIELD)) ? 0L : Long.parseLong(getPageCache().get(COSTACCOUNT_FIELD));
        // For a cost account that is set and not a common one, the helper resets the org and
        // cost-account conditions among the list filters. An unset account is 0 here and leaves
        // the filters as they are.
        if (costAccountId != 0 && !GroupCostHelper.isCommonCostAccount(costAccountId)){
            //区分集团成本
            GroupCostHelper.resetOrgCostAccountFilter(e.getQFilters(), ORG_FIELD, CadEmptyUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId), COSTACCOUNT_FIELD, costAccountId);
        }
        // Newest business date first, with bill number descending as the tie-break.
        e.setOrderBy("bizdate desc,billno desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // For "unaudit", the cached cost account id is passed as operation variable
        // "costaccountid", but only when the cache holds a non-empty value.
        if (CadEmptyUtils.equals(operate.getOperateKey(),"unaudit")){
            Object costAccount = this.getPageCache().get(COSTACCOUNT_FIELD);
            if (costAccount != null && !CadEmptyUtils.isEmpty(costAccount.toString())) {
                operate.getOption().setVariableValue("costaccountid",costAccount.toString());
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        super.beforeCreateListColumns(o);
        // Any list column whose toString equals one of these six field keys is fixed (frozen) in
        // place.
        List<String> freezeFields=new ArrayList<>();
        freezeFields.add("manuorg.name");
        freezeFields.add("manuorg.number");
        freezeFields.add("costcenter.number");
        freezeFields.add("costcenter.name");
        freezeFields.add("billno");
        freezeFields.add("bizdate");
        List<IListColumn> listColumns = o.getListColumns();
        //冻结生产组织、成本中心、单据编号、业务日期列
        listColumns= o.getListColumns();
        for (IListColumn column : listColumns) {
            if(freezeFields.contains(column.toString())){
                column.setFixed(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rounding runs after every data bind, so each page load or refresh shows the quantities
        // at unit precision.
        updateQtyScale();
    }

    /**
     * Reads every bill on the current page with its base unit's precision, its rounding setting
     * and each entry's quantity, one result row per entry. These are keyed by entry id and matched
     * to list rows by index.
     */
    private void updateQtyScale(){


        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.size() <1){
            return;
        }

        String fields = "id, baseunit, baseunit.precision AS precision, baseunit.precisionaccount AS precisionaccount, entryentity.id AS entryid, entryentity.entryqty AS entryqty";
        QFilter idQF = new QFilter("id", "in", rows.getPrimaryKeyValues());
        DynamicObjectCollection cols = QueryServiceHelper.query("sca_workqtycollec", fields, new QFilter[]{idQF});
        Map<Long, DynamicObject> map = new HashMap<>();


        for(DynamicObject col:cols){
            Long entryid = col.getLong("entryid");
            // Result rows with a null or zero entry id cannot be matched to a list row, so they
            // are left out of the map.
            if(null== entryid || 0L == entryid){
                continue;
            }
            map.put(entryid,col);
        }

        for (int i = 0; i < rows.size(); i++) {
            // i is both the row index for setCellFieldValue and the position in rows, so each cell
            // write lands on the row whose entry id was looked up.
            Long entryid =  (Long)rows.get(i).getEntryPrimaryKeyValue();
            if(null== entryid || 0L == entryid){
                continue;
            }
            DynamicObject col = map.get(entryid);
            int precision = col.getInt("precision");
            String precisionaccount = col.getString("precisionaccount");
            // Half-up by default, "2" rounds down and "3" rounds up. Example: entryqty 2.345 at
            // precision 2 gives 2.35, 2.34 and 2.35 respectively.
            int roundType = BigDecimal.ROUND_HALF_UP;
            if ("2".equals(precisionaccount)) {
                roundType = BigDecimal.ROUND_DOWN;
            } else if ("3".equals(precisionaccount)) {
                roundType = BigDecimal.ROUND_UP;
            }
            BigDecimal value = col.getBigDecimal("entryqty").setScale(precision,roundType);
            // Values whose integer part is 0 are skipped and keep their bound cell text. Example:
            // 0.456 at precision 2 gives 0.46, whose longValue is 0, so the cell is not rewritten.
            if (value.longValue()==0){
                continue;
            }
            String allocvalueStr = value.toString();
            billList.setCellFieldValue("entryqty", i, allocvalueStr);
        }
    }
}
