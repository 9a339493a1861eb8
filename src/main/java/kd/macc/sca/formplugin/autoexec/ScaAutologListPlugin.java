/*
 * Lets users of the automatic-calculation log list re-run, cancel or trace log entries to their
 * calculation reports. beforeItemClick checks the user's rights on the selected rows' orgs and can
 * cancel the click; itemClick then runs relaunch or cancel on the selected ids. Relaunch first
 * resets the logs with a batch SQL update, then starts the calculation on a thread pool, ordered
 * per org and cost account. Cancel rewrites log status through SQL in chunks. packageData and
 * billListHyperLinkClick control which cells act as links and open the linked calculation report.
 */
package kd.macc.sca.formplugin.autoexec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

public class ScaAutologListPlugin extends BaseOrgAndCostAccountListPlugin {

    private static final Log logger = LogFactory.getLog(ScaAutologListPlugin.class);
    private static final String OP_RELAUNCH = "logrelaunch";
    private static final String OP_RECANCEL = "recancel";
    private static final String OP_LINKREPORT = "linkreport";
    /**
     * The %s is filled with a comma-joined list of log ids by logCancel; the two placeholders take
     * the operator id and the operation date.
     */
    private static final String UPDATE_AUTOCALC_CANCEL_LOG = "update t_sca_autocalclog set fstatus='05',foperatorid=?,foperdate=? where fid in(%s)";
    /**
     * Placeholder order must match the array built by getParam: sync date, status, last exec date,
     * operator, operation date, try times, exec log, then the log id.
     */
    private static final String UPDATE_LOG_SQL = "UPDATE t_sca_autocalclog SET fsyncdate=?,fstatus=?,flastexecdate=?,foperatorid=?,foperdate=?,ftrytimes=?,fexeclog=? WHERE fid=?";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String itemKey = evt.getOperateKey();
        // The link-report operation gathers the primary keys of all selected rows and hands them
        // to linkReport, which reports an empty selection itself.
        if (OP_LINKREPORT.equals(itemKey)) {
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectedRow = listview.getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow row : selectedRow) {
                ids.add((Long) row.getPrimaryKeyValue());
            }
            linkReport(ids);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getOperationKey();
        List<Long> ids;
        DynamicObjectCollection dynamicObjects;
        Set<Long> orgs;
        // Both cases follow the same pattern with different function numbers and messages. If no
        // org is cached, or the cached id counts as empty, rights are checked per org of the
        // selected rows. Otherwise they are checked once against the cached org. Setting cancel
        // stops itemClick from running the operation.
        switch (itemKey) {
            case OP_RELAUNCH:
                List<Object> orgCache = getOrgCache();
                // The first cached org is used; a null or empty cache yields "0".
                String acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
                if (CadEmptyUtils.isEmpty(acctOrgId)) {
                    // 获取选择单据的核算组织
                    ids = getSelectIds();
                    QFilter filter = new QFilter("id", "in", ids);
                    dynamicObjects = QueryServiceHelper.query("sca_autocalclog", "org", new QFilter[]{filter});

                    // The org ids of the selected logs are filtered down to those the user may
                    // relaunch; the click goes on if at least one remains.
                    orgs = DynamicObjectHelper.getIdSet(dynamicObjects, "org");
                    dealHasPermissionOrgs(orgs, "1ZL+0+336I/G");
                    if (CadEmptyUtils.isEmpty(orgs)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“自动结算日志”的“重新执行”权限，请联系管理员。", "ScaAutologListPlugin_1", "macc-sca-form", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                } else if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), acctOrgId, false, this.getView().getFormShowParameter().getAppId(), "sca_autocalclog", "1ZL+0+336I/G")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“自动结算日志”的“重新执行”权限，请联系管理员。", "ScaAutologListPlugin_1", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case OP_RECANCEL:
                orgCache = getOrgCache();
                acctOrgId = orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? String.valueOf(orgCache.get(0)) : "0";
                if (CadEmptyUtils.isEmpty(acctOrgId)) {
                    // 获取选择单据的核算组织
                    ids = getSelectIds();
                    QFilter filter = new QFilter("id", "in", ids);
                    dynamicObjects = QueryServiceHelper.query("sca_autocalclog", "org", new QFilter[]{filter});

                    // Same filtering as for relaunch, but against the cancel function number.
                    orgs = DynamicObjectHelper.getIdSet(dynamicObjects, "org");
                    dealHasPermissionOrgs(orgs, "0G+VYB7GWCQ9");
                    if (CadEmptyUtils.isEmpty(orgs)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“自动结算日志”的“取消执行”权限，请联系管理员。", "ScaAutologListPlugin_5", "macc-sca-form", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                } else if (!CadPermissionUtil.check(RequestContext.get().getCurrUserId(), acctOrgId, false, this.getView().getFormShowParameter().getAppId(), "sca_autocalclog", "0G+VYB7GWCQ9")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“自动结算日志”的“取消执行”权限，请联系管理员。", "ScaAutologListPlugin_5", "macc-sca-form", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * Removes from the given set, in place, every org for which the current user fails the
     * permission check for the given function number on this app and the log entity. An empty set
     * is left untouched.
     */
    private void dealHasPermissionOrgs(Set<Long> orgs, String functionNumber) {
        if (CadEmptyUtils.isEmpty(orgs)) {
            return;
        }
        orgs.removeIf(org -> !CadPermissionUtil.check(RequestContext.get().getCurrUserId(), String.valueOf(org), false, this.getView().getFormShowParameter().getAppId(), "sca_autocalclog", functionNumber));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getOperationKey();
        // Runs only when beforeItemClick did not cancel the click; each branch reads the current
        // selection again.
        switch (itemKey) {
            case OP_RELAUNCH:
                // 获取选择的Id
                logReLaunch(getSelectIds());
                break;
            case OP_RECANCEL:
                // 获取选择的Id
                logCancel(getSelectIds(), " ");
                break;
            default:
                break;
        }
    }

    /**
     * Reads the primary keys of the selected list rows, assuming each is a Long; an empty
     * selection gives an empty list.
     */
    private List<Long> getSelectIds() {
        List<Long> ids = new ArrayList<>(10);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRow = listview.getSelectedRows();
        for (ListSelectedRow row : selectedRow) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        return ids;
    }

    private void linkReport(List<Long> ids) {
        String selectMsg = ResManager.loadKDString("请选择需要联查的数据。", "ScaAutologListPlugin_7", "macc-sca-form", new Object[0]);
        if (CadEmptyUtils.isEmpty(ids)) {
            // 提示选择数据
            this.getView().showTipNotification(selectMsg);
            return;
        }
        // Only logs with a calculation report id above zero are kept, so logs that never produced
        // a report are skipped. If none of the selection qualifies, the same "select data" tip is
        // shown.
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("calcreportid", ">", 0L);
        DataSet ds = QueryServiceHelper.queryDataSet("autocalclog", "sca_autocalclog", "calcreportid", filter.toArray(), null);
        if (ds.isEmpty()) {
            ds.close();
            // 提示选择数据
            this.getView().showTipNotification(selectMsg);
            return;
        }
        // A set removes duplicate report ids when several logs point to one report.
        Set<Long> reportIds = new HashSet<>(10);
        for (Row row : ds) {
            reportIds.add(row.getLong("calcreportid"));
        }
        ds.close();
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Long reportId : reportIds) {
            linkQueryPkIdCollection.addLinkQueryPkId(reportId);
        }
        // Opens the calculation report list in a new main tab, restricted to the linked ids, with
        // the filter panels hidden.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("sca_calcreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        this.getView().showForm(showParameter);
    }

    /**
     * Refuses the whole selection if any log has no cost account (id 0). Otherwise it resets every
     * selected log to not-executed, with try count 0 and a fixed message, in one batch update. It
     * then starts calculation asynchronously for each distinct org and cost-account pair. The
     * success message is shown as soon as the task is submitted, not when it finishes.
     */
    private void logReLaunch(List<Long> ids) {
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("id", "in", ids));
        QFilter statusFilter = new QFilter("costaccount", "=", 0L);
        filters.add(statusFilter);
        if (QueryServiceHelper.exists("sca_autocalclog", filters.toArray(new QFilter[0]))) {
            this.getView().showTipNotification(ResManager.loadKDString("存在成本账薄为空的数据，请重新选择。", "ScaAutologListPlugin_4", "macc-sca-form", new Object[0]));
            return;
        }

        // 更新状态为未执行
        List<Object[]> logParamObjs = Lists.newArrayListWithExpectedSize(ids.size());
        DataSet ds = getSelectDs(ids);
        Map<Long, Set<Long>> orgAccountMap = new HashMap<>(16);
        Long operator = RequestContext.get().getCurrUserId();
        String msg = ResManager.loadKDString("重新发起。", "ScaAutologListPlugin_8", "macc-sca-form", new Object[0]);
        for (Row row : ds) {
            Long orgId = row.getLong("org");
            Long costaccountId = row.getLong("costaccount");
            // Rows with an empty org or cost account are still reset but add nothing to the
            // calculation map. Duplicates collapse in the set, so two logs for org 1 and account 7
            // trigger one run.
            if (!CadEmptyUtils.isEmpty(orgId) && !CadEmptyUtils.isEmpty(costaccountId)) {
                orgAccountMap.computeIfAbsent(orgId, t -> new HashSet<>()).add(costaccountId);
            }
            // 更新状态为未执行
            Object[] param = getParam(AutoCalcStatusEnum.NOT_EXECUTE.getValue(), operator, 0, msg, row.getLong("id"));
            logParamObjs.add(param);
        }
        ds.close();
        if (!logParamObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("cal"), UPDATE_LOG_SQL, logParamObjs);
        }
        // 再调接口运行自动结算
        ThreadPools.executeOnce("autocalc", new Runnable() {
            @Override
            public void run() {
                boolean isMutex = callService(getOrderAccount(orgAccountMap));
                if (isMutex) {
                    logger.error("自动结算重新发起-有任务正在执行，请稍后再试。");
                }
            }
        });
        this.getView().showSuccessNotification(ResManager.loadKDString("重新发起成功，请刷新后查询执行状态。", "ScaAutologListPlugin_6", "macc-sca-form", new Object[0]));
        ((IListView) this.getView()).refresh();
    }

    /**
     * 按组织整理成本账簿的结算顺序：集团成本设置为crop且场景为eliminPrice的账簿排在该组织其他账簿之后
     */
    private Map<Long, List<Long>> getOrderAccount(Map<Long, Set<Long>> orgAccountMap) {
        // All cost accounts of all orgs are pooled into one query against the group cost settings.
        List<Long> costaccountIds = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> entry : orgAccountMap.entrySet()) {
            costaccountIds.addAll(entry.getValue());
        }
        // 查询集团成本设置为crop且场景为eliminPrice的账簿
        QFilter grpFilter = new QFilter("grpcostmode", "=", "crop")
                .and("grpcostscen", "=", "eliminPrice")
                .and("costaccount", "in", costaccountIds);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "cad_grpcostsetting",
                "costaccount",
                new QFilter[]{grpFilter});

        Set<Long> cropCASet = new HashSet<>(10);
        for (DynamicObject dyn : dynamicObjectCollection) {
            cropCASet.add(dyn.getLong("costaccount"));
        }

        // Within each org, accounts found in the special set are appended, and every other account
        // is inserted at index 0. Example: org 1 with accounts B, A and C in set iteration order,
        // where A is in the set, gives [B], then [B, A], then [C, B, A]. The plain accounts come
        // first, in reverse iteration order, and the special ones come last.
        Map<Long, List<Long>> accountMap = new HashMap<>(10);
        for (Map.Entry<Long, Set<Long>> entry : orgAccountMap.entrySet()) {
            List<Long> accountIds = accountMap.computeIfAbsent(entry.getKey(), t -> new ArrayList<>(3));
            for (Long costaccountId : entry.getValue()) {
                if (cropCASet.contains(costaccountId)) {
                    accountIds.add(costaccountId);
                    continue;
                }
                accountIds.add(0, costaccountId);
            }
        }
        return accountMap;
    }

    /**
     * Calls the calculation service once per account, in the list order built by getOrderAccount.
     * Each call gets a one-element account list for its org. The method returns true if any result
     * text contains "mutex", but it does not stop early.
     */
    private boolean callService(Map<Long, List<Long>> orgAccountMap) {
        boolean isMutex = false;
        if (orgAccountMap.isEmpty()) {
            return isMutex;
        }
        String operKey = "PAGEAUTOCALC";
        for (Map.Entry<Long, List<Long>> entry : orgAccountMap.entrySet()) {
            for (Long costaccounId : entry.getValue()) {
                List<Long> accountIds = new ArrayList<>(10);
                accountIds.add(costaccounId);
                // 再调接口运行自动结算
                String result = CostCalcServiceHelper.autoFinishCalc(entry.getKey(), accountIds, operKey);
                if (!StringUtils.isEmpty(result) && result.contains("mutex")) {
                    isMutex = true;
                }
            }
        }
        return isMutex;
    }

    private Object[] getParam(String status, Long operator, int trytimes, String log, Long logid) {
        // Both date slots get the current time; the last-exec-date slot is set to null.
        return new Object[]{new Date(), status, null, operator, new Date(), trytimes, log, logid};
    }

    /**
     * Loads the selected logs with the columns relaunch needs; the caller must close the returned
     * DataSet.
     */
    private DataSet getSelectDs(List<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper.queryDataSet("scaautocalclog", "sca_autocalclog",
                "id,orderentryid,manuorg,orderno,orderentryseq,status,biztype,org,costaccount,syncdate", filter.toArray(), null);
    }

    /**
     * Aborts with a tip if any selected log has a status other than not-executed, failed or
     * business-failed. Otherwise it sets all of them to the fixed status code '05', recording the
     * current user and time. The ids are joined into the SQL's IN list in chunks, and the trailing
     * comma is cut before formatting.
     */
    private void logCancel(List<Long> ids, String log) {
        // 只有未执行、执行失败或业务失败的日志可以取消执行
        if (existsRow(ids, new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue(), AutoCalcStatusEnum.FAIL.getValue(), AutoCalcStatusEnum.BUSINESS_FAIL.getValue()})) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择日志状态为未执行或执行失败的行。", "ScaAutologListPlugin_3", "macc-sca-form", new Object[0]));
            return;
        }

        StringBuilder sb = new StringBuilder();
        int size = 0;
        // One operator and timestamp array is reused by every chunk, so all rows of one cancel
        // share the same operation date.
        Object[] paramArray = new Object[]{RequestContext.get().getCurrUserId(), new Date()};
        for (Long billId : ids) {
            size++;
            sb.append(billId).append(",");
            // The flush happens once size passes 50, so each full chunk holds 51 ids. With 120
            // ids, the updates cover 51, 51 and then the 18 left over after the loop.
            if (size > 50) {
                String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG, sb.toString().substring(0, sb.length() - 1));
                doSqlExecute(DBRoute.of("cal"), sql, paramArray);
                sb.delete(0, sb.length());
                size = 0;
            }
        }
        if (sb.length() > 0) {
            String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG, sb.toString().substring(0, sb.length() - 1));
            doSqlExecute(DBRoute.of("cal"), sql, paramArray);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ScaAutologListPlugin_2", "macc-sca-form", new Object[0]));
        ((IListView) this.getView()).refresh();
    }

    private void doSqlExecute(DBRoute cal, String sql, Object[] paramArray) {
        DB.execute(cal, sql, paramArray);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // Runs per packaged cell. When the row's calculation report id is empty, the field key of
        // the column being packaged is added to the no-link keys, so that cell is not drawn as a
        // hyperlink.
        super.packageData(evt);
        if (evt.getRowData() != null && evt.getRowData().containsProperty("calcreportid")) {
            Long calcreportid = evt.getRowData().getLong("calcreportid");
            if (CadEmptyUtils.isEmpty(calcreportid)) {
                evt.getNoLinkKey().add(((ColumnDesc) evt.getSource()).getFieldKey());
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        // The default hyperlink action is always cancelled, so only the execlog field below opens
        // anything.
        e.setCancel(true);
        //获取单元格所在行数据主键值
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
        ListSelectedRow currentRow = clickEvent.getCurrentRow();

        String fieldName = e.getFieldName();
        if ("execlog".equals(fieldName)) {
            Object entryPrimaryKeyValue = currentRow.getPrimaryKeyValue();
            if (entryPrimaryKeyValue == null) {
                return;
            }
            // Reads the report id from the database rather than the list row. A log with an empty
            // report id opens nothing; otherwise the report opens read-only in a new main tab.
            QFilter filter = new QFilter("id", "=", Long.parseLong(entryPrimaryKeyValue.toString()));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("sca_autocalclog", "calcreportid", new QFilter[]{filter});
            if (dynamicObject != null) {
                long calcreportid = dynamicObject.getLong("calcreportid");
                if (!CadEmptyUtils.isEmpty(Long.valueOf(calcreportid))) {
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setFormId("sca_calcreport");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setPkId(calcreportid);
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * Returns true when at least one of the given ids has a status outside the allowed list, which
     * is why logCancel aborts on true.
     */
    private boolean existsRow(List<Long> ids, String[] status) {
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("status", "not in", status);
        return QueryServiceHelper.exists("sca_autocalclog", filter.toArray());
    }
}
