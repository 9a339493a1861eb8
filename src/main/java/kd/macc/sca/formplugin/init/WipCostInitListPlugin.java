/*
 * Drives the list of work-in-process cost initialization bills (entity sca_wipcostinit) by
 * guarding toolbar actions, importing data, narrowing the list and reshaping exports. Delete, new,
 * copy and the import of corporate accounting data are allowed only while the selected cost
 * account has not finished initialization. That state is read from the matching
 * sca_sca_startstdcost entry for the org and cost account kept in the page cache. The import also
 * requires a specific permission and holds a distributed lock per org and cost account pair. The
 * page-cache keys "org" (a JSON list) and "costaccount" are shared by the guards, the bill opener
 * and the status lookup.
 */
package kd.macc.sca.formplugin.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.EntityUtil;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 在产品成本初始列表插件
 */
public class WipCostInitListPlugin extends BaseOrgAndCostAccountListPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        // Only delete and importcropdata are checked before the click; other keys pass through
        // unchanged.
        switch (e.getOperationKey()) {
            case "delete":
                // A null result means no cost account is selected or no start record exists, and
                // checkCostAccountInit has already shown a tip, so the click is only cancelled
                // here.
                Boolean initFlag = checkCostAccountInit();
                // 为空，直接返回
                if (initFlag == null) {
                    e.setCancel(true);
                    return;
                }
                // False means the start record's isinit flag is true, so deletion is refused.
                if (!initFlag) { //已结束初始化
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("删除失败。当前成本账簿已经结束初始化。",
                            "WipCostInitListPlugin_0", "macc-sca-form", new Object[0]));
                }
                break;
            case "importcropdata":
                // 选择核算组织 成本账簿
                List<Object> orgCache = getOrgCache();
                // A missing org cache becomes "0" and a missing cost account becomes 0L, so both
                // values exist before the emptiness checks below.
                String orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? "0" : String.valueOf(orgCache.get(0));
                Long costAccountId = this.getPageCache().get(COSTACCOUNT_FIELD) == null
                        ? 0L : Long.parseLong(this.getPageCache().get(COSTACCOUNT_FIELD));
                // The org is checked before the cost account, so at most one tip is shown, and tip
                // stays null when both are set.
                String tip = null;
                if (kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(orgId)) {
                    tip = ResManager.loadKDString("请选择核算组织。",
                            "WipCostInitListPlugin_9", "macc-aca-formplugin", new Object[0]);
                } else if (kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(costAccountId)) {
                    tip = ResManager.loadKDString("请选择成本账簿。",
                            "WipCostInitListPlugin_3", "macc-aca-formplugin", new Object[0]);
                }
                if (tip != null) {
                    getView().showTipNotification(tip);
                    e.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getOperationKey()) {
            // 引用法人核算数据
            case "importcropdata":
                // If the base-class gate continueOperate returns false, the import stops before
                // any permission or lock work.
                if (!continueOperate()) {
                    return;
                }
                // 判断当前用户是否有引用法人核算数据权限
                boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                        this.getView().getFormShowParameter().getAppId(), "sca_wipcostinit", "4A9BGL+QOEMK");
                if (!hasPerm) {
                    return;
                }
                Map<String, String> resultMap = null;
                List<Object> orgCache = getOrgCache();
                // 当前核算组织
                Long orgId = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? 0L : Long.parseLong(orgCache.get(0).toString());
                Long costAccountId = this.getPageCache().get("costaccount") == null
                        ? 0L : Long.parseLong(this.getPageCache().get("costaccount"));
                // The lock id joins entity, org and cost account, for example
                // "sca_wipcostinit@100@200", so imports for the same pair exclude each other while
                // other pairs run in parallel.
                String lockId = "sca_wipcostinit" + "@" + orgId + "@" + costAccountId;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("引用法人核算数据同步锁", "WipCostInitListPlugin_7", "macc-sca-form", new Object[0]));
                // tryLock does not wait, so a second concurrent click gets the busy tip at once.
                boolean isLocked = lock.tryLock();
                if (!isLocked) {
                    getView().showTipNotification(ResManager.loadKDString("当前核算组织和成本账簿正在引用法人核算数据，请稍后执行。",
                            "WipCostInitListPlugin_8", "macc-sca-form", new Object[0]));
                    return;
                }
                try {
                    // Exceptions are logged and swallowed, which leaves resultMap null so the
                    // method returns without a message.
                    resultMap = GroupCostHelper.importCropDataForNew(orgId, costAccountId, null, 0L, null, "sca_wipcostinit");
                } catch (Exception e) {
                    logger.error("引用法人核算数据错误。", e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                if (resultMap == null) {
                    return;
                }
                // A non-empty "tip" takes precedence; otherwise an empty "count" means nothing was
                // imported, and any other count refreshes the list and reports that number.
                String count = resultMap.get("count");
                String tip = resultMap.get("tip");
                if (!kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(tip)) {
                    getView().showTipNotification(tip);
                } else if (kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(count)) { // 无可用数据
                    getView().showTipNotification(ResManager.loadKDString("没有可引用的数据。",
                            "WipCostInitListPlugin_5", "macc-sca-form", new Object[0]));
                } else { // 引用成功
                    // Refreshing before the success message makes the newly imported bills visible
                    // in the list.
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功引用%s条数据。",
                            "WipCostInitListPlugin_6", "macc-sca-form", new Object[0]), resultMap.get("count")));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 成本账簿
        if (fieldName.startsWith("costaccount")) {
            List<Object> orgIdList = getOrgCache();
            if (!kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(orgIdList)) {
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                if (!kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(orgId)) {
                    // Limits the cost account picker to accounts enabled for the first cached org,
                    // using the app number returned by AppIdHelper.
                    QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnableQfilterByOrg(orgId,
                            null, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                    args.getQfilters().add(enabledCostAccountIdsFilter);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // New, copy and importcropdata run the same initialization check and differ only in the
        // refusal message.
        switch (operateKey) {
            case "new":
            case "copy":
                if (!continueOperate()) {
                    return;
                }
                Boolean initFlag = checkCostAccountInit();
                // 为空，直接返回
                if (initFlag == null) {
                    e.setCancel(true);
                    return;
                }
                if (!initFlag) { //已结束初始化
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("新增失败。当前成本账簿已经结束初始化。",
                            "WipCostInitListPlugin_1", "macc-sca-form", new Object[0]));
                    // Besides cancelling, a refusal clears continueOp, a flag inherited from the
                    // base class.
                    continueOp = false;
                }
                break;
                // 引用法人核算数据
            case "importcropdata":
                if (!continueOperate()) {
                    return;
                }
                // 检测选择的成本账簿是否为已初始化。已初始化的，不支持引用法人核算数据
                initFlag = checkCostAccountInit();
                if (initFlag == null) {
                    e.setCancel(true);
                    return;
                }
                if (!initFlag) { //已结束初始化
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("“引用法人核算数据”失败，所选成本账簿已经结束初始化。",
                            "WipCostInitListPlugin_10", "macc-sca-form", new Object[0]));
                    continueOp = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the rows selected in billlistap through the delete operation and shows a success
     * tip, or the full operation result on failure.
     */
    private void delSelectedRow() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                "sca_wipcostinit", selectedRows.getPrimaryKeyValues(), OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "WipCostInitListPlugin_2", "macc-sca-form", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Returns true when any start record entry for the selected bills' cost accounts is still not
     * initialized. Only the org of the first queried bill is used, so the selected bills are
     * expected to share one org.
     */
    private boolean existNotInitRow(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        QFilter idQF = new QFilter("id", "in", primaryKeyValues);
        String fields = "org,costaccount";
        DynamicObjectCollection wipCosts = QueryServiceHelper.query("sca_wipcostinit", fields, new QFilter[]{idQF});
        // The set holds cost account values rather than bill ids.
        Set<String> wipCostIdSet = new HashSet<>();
        for (DynamicObject wipCost : wipCosts) {
            wipCostIdSet.add(wipCost.getString("costaccount"));
        }
        QFilter orgQF = new QFilter("org", "=", (wipCosts.get(0)).get("org"));
        QFilter costAccountQF = new QFilter("entryentity.costaccount", "in", wipCostIdSet);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.FALSE);
        QFilter[] qf = new QFilter[]{orgQF,costAccountQF, isInitFilter};
        return QueryServiceHelper.exists("sca_startstdcost", qf);
    }

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        // An empty org list yields null instead of a combo list.
        if (kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        // The first org element is cast to String, so the list passed in must hold org ids as
        // strings.
        return StartCostHelper.getCostAccountItems(Long.valueOf((String) orgId.get(0)), null,
                AppIdHelper.getCurAppNum(getView()));
    }

    /**
     * 检测当前成本账簿初始化状态
     * @return 返回值：
     *     true 未结束;false 已结束;null 未找到
     */
    private Boolean checkCostAccountInit() {
        // Returns null after showing a tip when there is no cached cost account or no start
        // record. Otherwise it returns whether initialization is still open.
        String costAccoutId = getPageCache().get("costaccount");
        if (kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(costAccoutId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
                    "WipCostInitListPlugin_3", "macc-sca-form", new Object[0]));
            return null;
        }
        // A null result means no start record entry matched the org and cost account, so the user
        // is asked to refresh the cost account.
        Boolean initCostAccount = isInitCostAccount(costAccoutId);
        if (initCostAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请刷新成本账簿。",
                    "WipCostInitListPlugin_4", "macc-sca-form", new Object[0]));
            return null;
        }
        // 取反结果
        return !initCostAccount;
    }

    private Boolean isInitCostAccount(String costAccoutId) {
        String orgId = getPageCache().get("org");
        // The cached "org" value is a JSON array, and only its first element is used as the org
        // id.
        List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
        // 查询标准成本录入单，依据分录上的 isinit 判断
        DynamicObject startstdCost = getStartstdCost((String) orgList.get(0), costAccoutId);

        // A boxed null is returned when no entry matched, which checkCostAccountInit turns into
        // the refresh tip.
        return (startstdCost != null) ? Boolean.valueOf(startstdCost.getBoolean("isinit")) : null;
    }

    private DynamicObject getStartstdCost(String orgId, String costAccoutId) {
        // The aliases flatten the entry fields, so each result row is one matching entry carrying
        // costaccount and isinit directly.
        String fields = "entryentity.costaccount AS costaccount,entryentity.isinit AS isinit";
        QFilter orgQF = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter costAccoutQF = new QFilter("entryentity.costaccount", "=", Long.valueOf(costAccoutId));
        DynamicObjectCollection res = QueryServiceHelper.query("sca_startstdcost", fields, new QFilter[]{orgQF, costAccoutQF});
        if (kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(res)) {
            return null;
        }
        // When several entries match the same org and cost account, only the first returned row
        // decides the status.
        return res.get(0);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 默认按成本中心编码、单据编号排序
        e.setOrderBy("costcenter.number ASC, billno ASC");
        // The list shows only bills that have entries whose datatype is "2".
        e.getQFilters().add(new QFilter("entryentity.datatype", "=", "2"));
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryValues = e.getQueryValues();
        if (queryValues == null || queryValues.length == 0) {
            return;
        }
        List<Long> ids = getIds(queryValues);
        // 查询单据上的所有行的数据类型
        Map<Long, String> dataTypeMap = getDataTypeMap(ids);
        // When no exported entry has datatype "1", the query values are exported as they are.
        if (!dataTypeMap.values().contains("1")) {
            // 不存在数据类型为1的分录行
            return;
        }
        // 导出时过滤掉数据类型为1的分录行
        List<DynamicObject> newValueList = new ArrayList<>(10);
        for (DynamicObject queryValue : queryValues) {
            // Each header is rebuilt without its entries. The id is excluded from the copy and
            // then set explicitly so the exported bill keeps its original id.
            DynamicObject newValue = BusinessDataServiceHelper.newDynamicObject(queryValue.getDataEntityType().getName());
            Set<String> ignoreKeys = new HashSet<>(16);
            ignoreKeys.add("entryentity");
            // 拷贝数据
            EntityUtil.copyPropertiesWithOutId(newValue, queryValue, ignoreKeys);
            // id特殊处理
            newValue.set("id", queryValue.get("id"));
            // 分录处理
            DynamicObjectCollection rows = queryValue.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection newRows = newValue.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // Entries whose datatype is "1" are dropped, and the remaining entries are copied
                // without their ids.
                if ("1".equals(dataTypeMap.get(row.get("id")))) {
                    continue;
                }
                DynamicObject newRow = newRows.addNew();
                EntityUtil.copyPropertiesWithOutId(newRow, row);
            }
            newValueList.add(newValue);
        }
        // Replaces the export data with the rebuilt headers and their filtered entries.
        e.setQueryValues(newValueList.toArray(new DynamicObject[0]));
    }

    private Map<Long, String> getDataTypeMap(List<Long> ids) {
        DynamicObjectCollection res = QueryServiceHelper.query("sca_wipcostinit",
                "id, entryentity.id AS entryid, entryentity.datatype AS datatype",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, String> dataTypeMap = new HashMap<>();
        // The map is keyed by entry id, with one row per entry of each queried bill.
        res.forEach(s -> dataTypeMap.put(s.getLong("entryid"), s.getString("datatype")));
        return dataTypeMap;
    }

    private List<Long> getIds(DynamicObject[] queryValues) {
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject queryValue : queryValues) {
            ids.add(queryValue.getLong("id"));
        }
        return ids;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Passes the first cached org and the cached cost account to the opened bill form as
        // custom parameters.
        BillShowParameter bsp = e.getParameter();
        String acctOrg = this.getPageCache().get("org");
        String costAccount = this.getPageCache().get("costaccount");
        if (!StringUtils.isEmpty(acctOrg)) {
            List<Object> orgList = (List<Object>) SerializationUtils.fromJsonString(acctOrg, List.class);
            if (orgList != null && !orgList.isEmpty()) {
                bsp.setCustomParam("org", orgList.get(0));
            }
        }
        bsp.setCustomParam("costaccount", costAccount);
        // 新增操作，采用缺省值来带出成本账簿
        Object costAccountId = costAccount;
        Map<String, List<ControlFilter>> filtersListMap = ((IListView) this.getView()).getControlFilters().getFiltersListMap();
        if (filtersListMap != null && !kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty(filtersListMap.get("costaccount.id"))
                && !kd.macc.sca.algox.utils.CadEmptyUtils.isEmpty((List) filtersListMap.get("costaccount.id").get(0).getValue())) {
            costAccountId = filtersListMap.get("costaccount.id").get(0).getValue().get(0);
        }
        bsp.setCustomParam("costaccountadd", costAccountId);
    }
}
