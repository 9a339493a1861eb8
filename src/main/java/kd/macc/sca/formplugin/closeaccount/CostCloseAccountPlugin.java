/*
 * Lists each combination of accounting org, manufacturing org and cost account the user may close,
 * and closes or reopens (undoes) the selected rows through CostCloseAccountFacade. On load and on
 * refresh, initData works out the eligible accounting orgs. It then joins four queried DataSets
 * (cost accounts, current periods, manufacturing orgs and existing close records) into the
 * "entryentity" grid. For "doaccount" and "undoaccount", beforeDoOperation checks the permission
 * and writes pre-check messages into the selected rows. Once the operation succeeds,
 * afterDoOperation calls the facade and overwrites those rows with its results. Every result map
 * is keyed by "calorgId&manuorgId&costaccountId", which must match the key updateEntryResult
 * rebuilds from each row.
 */
package kd.macc.sca.formplugin.closeaccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.param.AppParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.account.CostCloseAccountFacade;
import kd.macc.sca.common.closeaccount.CostCloseAccountParam;

/**
 * 成本关账插件
 */
public class CostCloseAccountPlugin extends AbstractFormPlugin {

    /**
     * Used only by initData to log how many milliseconds each query and the join took.
     */
    private static final Log logger = LogFactory.getLog(CostCloseAccountPlugin.class);

    /**
     * 注册插件监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener itemClick never fires, so the refresh button would do nothing.
        Toolbar toolbarap = this.getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operate key picks the branch below; keys other than the two handled fall through
        // with no check.
        String itemKey = ((FormOperate)args.getSource()).getOperateKey();
        //获取选中行号
        EntryGrid entryGrid = this.getControl("entryentity");
        // The params are built and serialized into the operation option "params" before any
        // branch, so the option is set even when no row is selected or the operation is later
        // cancelled.
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        //构建关账校验参数
        List<CostCloseAccountParam> params = buildCloseAccountParamList(selectedRowIndexs);

        ((FormOperate)args.getSource()).getOption().setVariableValue("params", SerializationUtils.toJsonString(params));

        switch (itemKey) {
            case "doaccount":
                if (selectedRowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有选中行", "CostCloseAccountPlugin_0",
                                    "macc-sca-form"));
                    args.setCancel(true);
                    return;
                }

                // isHasPermission is checked against the current org only, not against each
                // selected row's accounting org.
                if (!isHasPermission("/O6GR+6VXPQ2")){
                    args.setCancel(true);
                    return;
                }

                // Rows that fail the pre-check get the failure code and message, and clean rows
                // are already marked as closed here. The operation is not cancelled, and
                // afterDoOperation later overwrites these rows with the facade's result.
                Map<String, String> closeErrorMap = getCloseAccountErrorMap(params);
                //更新分录结果信息
                updateEntryResult(selectedRowIndexs, closeErrorMap, true);

                break;
            case "undoaccount":
                if (selectedRowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有选中行", "CostCloseAccountPlugin_0",
                                    "macc-sca-form"));
                    args.setCancel(true);
                    return;
                }

                // Reopening uses a different permission item from closing, so a user can hold one
                // right without the other.
                if (!isHasPermission("/O6GVID5/Q7Z")){
                    args.setCancel(true);
                    return;
                }

                // Marks rows that have no close record as failed with the "not closed" message;
                // other rows are provisionally marked as reopened.
                Map<String, String> undoCloseErrorMap = getUndoCloseAccountErrorMap(params);
                //更新分录结果信息
                updateEntryResult(selectedRowIndexs, undoCloseErrorMap, false);

                break;
        }
    }

    /**
     * 关账、反关账操作成功后按选中行执行关账、反关账
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A null or failed operation result skips the facade, so rows keep only the pre-check
        // values written in beforeDoOperation.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if ("doaccount".equals(args.getOperateKey())) {
            closeAccount();
        } else if ("undoaccount".equals(args.getOperateKey())) {
            undoCloseAccount();
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case "btn_refresh":
                // Passing null makes initData recompute the eligible orgs rather than reuse the
                // list from load time.
                initData(null);
                break;
        }
    }

    /**
     * 获取关账失败原因Map
     */
    private Map<String, String> getCloseAccountErrorMap(List<CostCloseAccountParam> params) {
        // Keys are the combination string, so two selected rows with the same combination share
        // one message; a later put replaces an earlier one.
        Map<String, String> map = new HashMap<>();
        for(CostCloseAccountParam param : params) {
            //判断在当前期间是否已关账
            DynamicObjectCollection col = checkCloseIsDone(param);
            // Only the first close record for the combination is compared. Example: if its
            // closeperiod equals the row's current period id, the row is reported as already
            // closed. Any other value, or no record, goes on to the calculation check.
            if (!CadEmptyUtils.isEmpty(col) && param.getCloseperiod() == col.get(0).getLong("closeperiod")) {
                String key = buildMapKeyString(param);
                //生产组织“@1”与成本账簿“@2”组合下当前期间已关账。
                String errorMsg = String.format(ResManager.loadKDString("生产组织“%1$s”与成本账簿“%2$s”组合下当前期间已关账。",
                                "CostCloseAccountPlugin_3", "macc-sca-form"),
                        param.getManuorgName(), param.getCostaccountName());
                map.put(key, errorMsg);
            } else {
                //判断是否已成本计算
                DynamicObjectCollection col2 = checkCalResultBillIsExist(param);
                // An empty result means no calculation result exists for this accounting org,
                // manufacturing org, cost account and period, so closing is refused.
                if (CadEmptyUtils.isEmpty(col2)) {
                    String key = buildMapKeyString(param);
                    //核算组织“@1”与生产组织“@2”组合下未进行成本计算。
                    String errorMsg = String.format(
                                    ResManager.loadKDString("核算组织“%1$s”与生产组织“%2$s”组合下未进行成本计算。",
                                    "CostCloseAccountPlugin_4", "macc-sca-form"),
                            param.getCalorgName(), param.getManuorgName());
                    map.put(key, errorMsg);
                }
            }
        }
        return map;
    }

    /**
     * 获取反关账失败原因Map
     */
    private Map<String, String> getUndoCloseAccountErrorMap(List<CostCloseAccountParam> params) {
        // Unlike the close check, the period is not compared: any close record for the combination
        // counts as closed.
        Map<String, String> map = new HashMap<>();
        for(CostCloseAccountParam param : params) {
            //判断在当前期间是否已关账
            List<Object> pkIdList = checkDataIsExist(param);
            // No primary keys found for the combination means it was never closed, so it cannot be
            // reopened.
            if (CadEmptyUtils.isEmpty(pkIdList)) {
                String key = buildMapKeyString(param);
                //生产组织“@1”与成本账簿“@2”组合下当前期间未关账。
                String errorMsg = String.format(
                                ResManager.loadKDString("生产组织“%1$s”与成本账簿“%2$s”组合下当前期间未关账。",
                                "CostCloseAccountPlugin_5", "macc-sca-form"),
                        param.getManuorgName(), param.getCostaccountName());
                map.put(key, errorMsg);
            }
        }
        return map;
    }

    //判断在当前期间是否已关账
    private DynamicObjectCollection checkCloseIsDone(CostCloseAccountParam param){
        //构建查询条件
        QFilter qFilter = buildQueryDataQFilter(param);
        // Filters on the three org and account ids only; the period is compared by the caller.
        return QueryServiceHelper.query("sca_closeaccounttable",
                "id,manuorg.name manuorgname,costaccount.name costaccountname,closeperiod",
                qFilter.toArray());
    }

    /**
     * 构建查询条件
     */
    private QFilter buildQueryDataQFilter(CostCloseAccountParam param) {
        // The three conditions are ANDed; a null id in the param goes into the filter as is.
        QFilter qFilter = new QFilter("calorg", QCP.equals, param.getCalorg());
        qFilter.and(new QFilter("manuorg", QCP.equals, param.getManuorg()));
        qFilter.and(new QFilter("costaccount", QCP.equals, param.getCostaccount()));
        return qFilter;
    }

    /**
     * 构建map key串
     */
    private String buildMapKeyString(CostCloseAccountParam param) {
        String calOrg = String.valueOf(param.getCalorg()),
                manuOrg = String.valueOf(param.getManuorg()),
                costAccount = String.valueOf(param.getCostaccount());
        // For example, ids 100, 200 and 300 give "100&200&300". updateEntryResult builds the same
        // shape from the row objects' "id" strings, and the two must stay identical for a lookup
        // to hit.
        return calOrg + "&" + manuOrg + "&" + costAccount;
    }

    /**
     * 判断是否已经生成数据
     */
    private List<Object> checkDataIsExist(CostCloseAccountParam param){
        //构建查询条件
        QFilter qFilter = new QFilter("calorg", QCP.equals, param.getCalorg());
        qFilter.and(new QFilter("manuorg", QCP.equals, param.getManuorg()));
        qFilter.and(new QFilter("costaccount", QCP.equals, param.getCostaccount()));
        // Passing -1 as the limit asks for all matching keys; only emptiness matters to the
        // caller.
        return QueryServiceHelper.queryPrimaryKeys("sca_closeaccounttable", qFilter.toArray(), null, -1);
    }

    /**
     * 判断是否已成本计算
     */
    private DynamicObjectCollection checkCalResultBillIsExist(CostCloseAccountParam param){
        //构建查询条件
        QFilter qFilter = new QFilter("org", QCP.equals, param.getCalorg());
        // Manufacturing org is matched through the calculation result's cost object, not a field
        // on the result itself.
        qFilter.and(new QFilter("costobject.manuorg", QCP.equals, param.getManuorg()));
        qFilter.and(new QFilter("costaccount", QCP.equals, param.getCostaccount()));
        // Period is matched against the row's current period id, so a calculation in any other
        // period does not count.
        qFilter.and(new QFilter("period", QCP.equals, param.getCloseperiod()));
        return QueryServiceHelper.query("sca_calcresult", "org.name orgname," +
                "costobject.manuorg.name manuorgname", qFilter.toArray());
    }

    /**
     * 校验当前组织是否有该权限项
     * @param permItem 权限项
     */
    private boolean isHasPermission(String permItem){
        List<Long> orgPermission = PermissionHelper.getUserPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
                "sca_closeaccount", permItem);
        // A null list is treated as unrestricted and grants access.
        if(orgPermission == null){
            return true;
        }
        // 该用户控制策略中是否有包含当前组织的关账权限
        else if(orgPermission.size() == 0 || !orgPermission.contains(RequestContext.get().getOrgId())){
            // An empty list, or one lacking the current org id, denies access. The caller then
            // cancels the operation without showing a message.
            return false;
        }
        return true;
    }

    /**
     * 生成关账数据
     */
    private void closeAccount() {
        // Runs only after the operation succeeded; it re-reads the current selection instead of
        // reusing the indexes from beforeDoOperation.
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        //获取选中行号
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        //构建关账参数数组
        CostCloseAccountParam[] params = buildCloseAccountParams(selectedRowIndexs);
        // The facade returns a map of failures only; keys absent from it are treated as successful
        // rows.
        CostCloseAccountFacade costCloseAccountFacade = new CostCloseAccountFacade();
        //关账结果Map，key-核算组织&生产组织&成本账簿，value-出错原因
        Map<String, String> resultMap = costCloseAccountFacade.doCloseAccount(params);
        //更新分录结果信息
        updateEntryResult(selectedRowIndexs, resultMap, true);
    }

    /**
     * 成本账簿反关账
     */
    private void undoCloseAccount() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        //获取选中行号
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        //构建关账参数数组
        CostCloseAccountParam[] params = buildCloseAccountParams(selectedRowIndexs);
        // Mirrors closeAccount but calls undoCloseAccount, so updateEntryResult clears the close
        // period of rows that succeed.
        CostCloseAccountFacade costCloseAccountFacade = new CostCloseAccountFacade();
        //反关账结果Map，key-核算组织&生产组织&成本账簿，value-出错原因
        Map<String, String> resultMap = costCloseAccountFacade.undoCloseAccount(params);
        //更新分录结果信息
        updateEntryResult(selectedRowIndexs, resultMap, false);
    }

    //更新分录结果信息
    private void updateEntryResult(int[] selectedRowIndexs, Map<String, String> resultMap, boolean isClose) {
        // Result codes: closing writes "A" on success and "B" on failure; reopening writes "C" and
        // "D".
        String successResult = "A", failResult = "B";
        if (!isClose) {
            successResult = "C";
            failResult = "D";
        }
        // Each selected index is handled independently; rows not selected are never touched.
        for(int i = 0; i < selectedRowIndexs.length; i++) {
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg", selectedRowIndexs[i]);
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount", selectedRowIndexs[i]);
            // Rebuilds the same key as buildMapKeyString, here from the referenced objects' ids as
            // strings.
            String key = calorg.getString("id") + "&" + manuorg.getString("id") + "&" + costaccount.getString("id");
            // A present key means failure: the row gets the failure code and the map's message as
            // its log.
            if (resultMap.containsKey(key)) {
                this.getModel().setValue("result", failResult, selectedRowIndexs[i]);
                this.getModel().setValue("log", resultMap.get(key), selectedRowIndexs[i]);
            } else {
                //填写关账期间在关账的时候即填写为当期
                if (isClose) {
                    // A successful close copies the row's current period into the close period
                    // field, which the pre-check later compares against.
                    this.getModel().setValue("closeperiod", this.getModel().getValue("currentperiod",
                            selectedRowIndexs[i]), selectedRowIndexs[i]);
                } else {//反关账把关账期间置空
                    // A successful reopen clears the close period, leaving the row with no close
                    // period.
                    this.getModel().setValue("closeperiod", null, selectedRowIndexs[i]);
                }
                this.getModel().setValue("result", successResult, selectedRowIndexs[i]);
                // Clears any earlier failure message so a stale log does not remain on a
                // successful row.
                this.getModel().setValue("log", null, selectedRowIndexs[i]);
            }
        }
    }

    //构建关账参数
    private CostCloseAccountParam[] buildCloseAccountParams(int[] selectedRowIndexs) {
        // Array length equals the selection length; index i matches selectedRowIndexs[i].
        CostCloseAccountParam[] params = new CostCloseAccountParam[selectedRowIndexs.length];
        for(int i = 0; i < selectedRowIndexs.length; i++) {
            CostCloseAccountParam ccp = new CostCloseAccountParam();
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            // Each reference may be empty, so id and name fall back to null instead of failing.
            ccp.setCalorg(calorg != null ? calorg.getLong("id") : null);
            ccp.setCalorgName(calorg != null ? calorg.getString("name") : null);
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg", selectedRowIndexs[i]);
            ccp.setManuorg(manuorg != null ? manuorg.getLong("id") : null);
            ccp.setManuorgName(manuorg != null ? manuorg.getString("name") : null);
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount", selectedRowIndexs[i]);
            ccp.setCostaccount(costaccount != null ? costaccount.getLong("id") : null);
            ccp.setCostaccountName(costaccount != null ? costaccount.getString("name") : null);
            DynamicObject currentperiod = (DynamicObject) this.getModel().getValue("currentperiod", selectedRowIndexs[i]);
            ccp.setCloseperiod(currentperiod != null ? currentperiod.getLong("id") : null);
            params[i] = ccp;
        }
        return params;
    }

    //构建关账参数
    private List<CostCloseAccountParam> buildCloseAccountParamList(int[] selectedRowIndexs) {
        // Builds the same values as buildCloseAccountParams but returns them as a list for
        // serialization and the pre-checks.
        CostCloseAccountParam[] params = new CostCloseAccountParam[selectedRowIndexs.length];
        for(int i = 0; i < selectedRowIndexs.length; i++) {
            CostCloseAccountParam ccp = new CostCloseAccountParam();
            DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg", selectedRowIndexs[i]);
            ccp.setCalorg(calorg != null ? calorg.getLong("id") : null);
            ccp.setCalorgName(calorg != null ? calorg.getString("name") : null);
            DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg", selectedRowIndexs[i]);
            ccp.setManuorg(manuorg != null ? manuorg.getLong("id") : null);
            ccp.setManuorgName(manuorg != null ? manuorg.getString("name") : null);
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount", selectedRowIndexs[i]);
            ccp.setCostaccount(costaccount != null ? costaccount.getLong("id") : null);
            ccp.setCostaccountName(costaccount != null ? costaccount.getString("name") : null);
            DynamicObject currentperiod = (DynamicObject) this.getModel().getValue("currentperiod", selectedRowIndexs[i]);
            ccp.setCloseperiod(currentperiod != null ? currentperiod.getLong("id") : null);
            params[i] = ccp;
        }
        // Arrays.asList gives a fixed-size list backed by the array, so callers can read or set
        // items but not add or remove.
        return Arrays.asList(params);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An empty list means no org qualifies; the form shows a message and closes before any
        // data is bound.
        List<Long> enableMultiFactoryOrgs = getEnableMultiFactoryOrgs();
        if (CadEmptyUtils.isEmpty(enableMultiFactoryOrgs)) {
            this.getView().showMessage(ResManager.loadKDString("核算组织未启用多工厂核算，不需要处理成本关账。",
                    "CostCloseAccountPlugin_2", "macc-sca-form"));
            this.getView().close();
            return;
        }
        // Passes the list already computed so initData does not query it a second time.
        this.initData(enableMultiFactoryOrgs);
    }

    /**
     * Loads the grid for the given accounting orgs, or recomputes them when given null.
     */
    private void initData(List<Long> orgList) {
        //当前组织
        Long currAcctOrg = RequestContext.get().getOrgId();
        //设置核算组织
        this.getModel().setValue("org", currAcctOrg);
        //未传入时重新获取启用多工厂核算的核算组织
        if (orgList == null) {
            // Only the refresh button passes null, so this path recomputes the orgs each time it
            // is clicked.
            orgList = getEnableMultiFactoryOrgs();
        }
        // With no eligible orgs the method stops here, leaving existing grid rows in place.
        if (CadEmptyUtils.isEmpty(orgList)) {
            return ;
        }
        long startTime = System.currentTimeMillis();
        // The app number "sca" is fixed here, unlike getEnableMultiFactoryOrgs, which uses the
        // form's app id.
        DataSet costAccountDs = getStartCostAccountDs(orgList, "sca");
        long ds1EndTime = System.currentTimeMillis();
        logger.info(String.format("获取第一个DataSet耗时(毫秒)：%d", (ds1EndTime - startTime)));
        //成本账簿的当前期间
        DataSet curPeriodDs = getCostAccountCurPeriod(orgList);
        long ds2EndTime = System.currentTimeMillis();
        logger.info(String.format("获取第二个DataSet耗时(毫秒)：%d", (ds2EndTime - ds1EndTime)));
        DataSet produceOrgDs = getProduceOrgDs(orgList);
        // Null means no accounting org has any manufacturing org, so nothing is loaded and the
        // grid keeps its rows.
        if (produceOrgDs == null) {
            return ;
        }
        long ds3EndTime = System.currentTimeMillis();
        logger.info(String.format("获取第三个DataSet耗时(毫秒)：%d", (ds3EndTime - ds2EndTime)));
        // Missing close records are expected here; the left join below keeps such rows with an
        // empty close period.
        DataSet closeAccountTabDs = getCloseAccountTabDs(orgList);
        long ds4EndTime = System.currentTimeMillis();
        // The two inner joins drop cost accounts without a current period row and accounting orgs
        // without manufacturing orgs. Each account is then paired with every manufacturing org
        // under its accounting org. Example: 2 accounts times 3 manufacturing orgs gives 6 rows
        // before ordering.
        logger.info(String.format("获取第四个DataSet耗时(毫秒)：%d", (ds4EndTime - ds3EndTime)));
        // 关联 成本账簿（获取当前期间）
        DataSet orgCostAccCurPeriodDs = costAccountDs.join(curPeriodDs).on("calorg", "calorg").on("costaccount", "costaccount")
                .select(costAccountDs.getRowMeta().getFieldNames(), new String[] { "currentperiod" })
                .finish();
        // 关联 生产组织ProduceOrg（获取生产组织信息）
        DataSet tempDs = orgCostAccCurPeriodDs.join(produceOrgDs).on("calorg", "calorg")
                .select(orgCostAccCurPeriodDs.getRowMeta().getFieldNames(), new String[] { "manuorg","manuorgnum" })
                .finish();
        // 关联 关账sca_closeaccounttable （获取关账期间）
        DataSet resultDs = tempDs.leftJoin(closeAccountTabDs)
                .on("calorg", "calorg").on("manuorg", "manuorg").on("costaccount", "costaccount")
                .select(tempDs.getRowMeta().getFieldNames(), new String[] { "closeperiod" }).finish()
                .orderBy(new String[] { "org.number asc", "entryentity.costaccount.number asc","manuorgnum asc" });
        long dsJoinEndTime = System.currentTimeMillis();
        logger.info(String.format("DataSet关联耗时(毫秒)：%d", (dsJoinEndTime - ds4EndTime)));
        // Only the five id columns are read from the joined rows; the number columns exist for
        // sorting.
        initListData(resultDs);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("列表数据初始化耗时(毫秒)：%d", (endTime - dsJoinEndTime)));
    }

    /**
     * 找出需要处理成本关账的核算组织
     * 有权限 + 启用过标准成本 + 已启用多工厂核算
     */
    private List<Long> getEnableMultiFactoryOrgs(){
        //获取所有用户有权限的核算组织
        List<Long> orgList = new ArrayList<>(10);
        //权限范围内的所有组织
        List<Long> permOrgIds = getAllPermOrgs();
        // No org permissions yields an empty list, which callers treat as nothing to process.
        if(CadEmptyUtils.isEmpty(permOrgIds)){
            return orgList;
        }
        //过滤是成本中心的组织
        orgList = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        // Each stage narrows the list, and an empty result at any stage returns at once.
        if (CadEmptyUtils.isEmpty(orgList)) {
            return orgList;
        }
        //标准成本模块启用过的
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);
        // Keeps only orgs with a start record for the app the form was opened in.
        orgFilter.and(new QFilter("appnum", QCP.equals, this.getView().getFormShowParameter().getAppId()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("initData", "sca_startstdcost",
                "org", new QFilter[]{orgFilter}, null);
        // The list is cleared and refilled with the orgs the query returned, so it no longer holds
        // orgs without a start record.
        orgList.clear();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            orgList.add(row.getLong("org"));
        }
        if (CadEmptyUtils.isEmpty(orgList)) {
            return orgList;
        }
        // 成本中心的过滤要根据“多工厂计算”过滤
        AppParam appParam = new AppParam();
        // The parameters are loaded from cache for every remaining org in one call and looked up
        // by the org id as a string.
        appParam.setAppId("/KIUHEXROK3D");
        appParam.setViewType("10");
        Map<String, Map<String,Object>> orgEnableMultiFactoryMap = SystemParamServiceHelper.
                loadBatchAppParameterByOrgFromCache(appParam, orgList);
        // An explicit iterator is used so orgs can be removed while looping.
        for(Iterator<Long> orgListIterator = orgList.iterator(); orgListIterator.hasNext();){
            Long orgId = orgListIterator.next();
            Map<String,Object> paramMap = orgEnableMultiFactoryMap.get(String.valueOf(orgId));
            // An org stays only when the "multifactoryaccount" parameter is present and true; a
            // missing map or value removes it.
            if (paramMap == null || paramMap.get("multifactoryaccount") == null
                    || !(Boolean)paramMap.get("multifactoryaccount")) {
                orgListIterator.remove();
            }
        }
        return orgList;
    }

    /**
     * 初始化列表数据
     */
    private void initListData(DataSet dataSet){
        // Starts with no field names; set() adds a field and value per row index i.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        Iterator<Row> ite = dataSet.iterator();
        int i = 0;
        while (ite.hasNext()) {
            Row row = ite.next();
            vs.set("calorg", row.getLong("calorg"), i);
            vs.set("manuorg", row.getLong("manuorg"), i);
            vs.set("costaccount", row.getLong("costaccount"), i);
            vs.set("currentperiod", row.getLong("currentperiod"), i);
            vs.set("closeperiod", row.getLong("closeperiod"), i);
            i++;
        }
        // An empty result leaves the existing entries untouched; otherwise all entries are deleted
        // and replaced in one batch.
        if (vs.getCount() > 0) {
            this.getModel().deleteEntryData("entryentity");
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
        }
    }

    /**
     * 获取所有权限范围的组织
     */
    private List<Long> getAllPermOrgs(){
        // The user id is read from the request context as a string and converted to a Long.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = this.getView().getFormShowParameter().getAppId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId,
                "sca_closeaccount","47150e89000000ac");
        // Full org permission is expanded to every org returned for the code passed; otherwise the
        // explicit permitted list is used.
        if(rs.hasAllOrgPerm()){
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        return rs.getHasPermOrgs();
    }


    /**
     * 获取启用了标准成本，并且初始化了的成本账簿
     * @param orgList 核算组织
     * @param appNum 应用编码
     */
    public DataSet getStartCostAccountDs(List<Long> orgList, String appNum) {
        // All five filters are passed together and must all hold: right app, listed org, enabled
        // and initialized entry, and an enabled cost account.
        QFilter appNumQF = new QFilter("appnum", QCP.equals, appNum);
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
        QFilter[] filters = new QFilter[] { appNumQF, orgFilter, isEnabledFilter, isInitFilter,enable};

        // Columns are aliased to calorg and costaccount so the later joins can match on the same
        // names.
        return  QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getStartCostAccountDs","sca_startstdcost",
                "org as calorg,org.number,entryentity.costaccount as costaccount,"
                        + "entryentity.costaccount.number",
                        filters, "org.number asc,entryentity.costaccount.number asc");
    }

    /**
     * Reads each accounting org's current period per cost account; the result feeds the first join
     * in initData.
     */
    private DataSet getCostAccountCurPeriod(List<Long> orgList) {
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);
        QFilter[] filters = new QFilter[] { orgFilter };
        // Aliases match the join keys used in initData; currentperiod is the only column copied
        // across.
        String selectedFields = "org as calorg,entry.costaccount as costaccount,entry.currentperiod as currentperiod";
        DataSet resultDs =  QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getCostAccountCurPeriod","cal_sysctrlentity",
                selectedFields, filters, null);
        return resultDs;
    }

    /**
     * 按核算组织逐个查询其下属的生产组织，并合并为一个DataSet
     * @param orgList 核算组织
     * @return DataSet or null
     */
    private DataSet getProduceOrgDs(List<Long> orgList){
        // Stays null until an org with manufacturing orgs is found, so the caller gets null when
        // none has any.
        DataSet produceOrgDs = null;
        for(int i = 0; i < orgList.size(); i++) {
            Long orgId = orgList.get(i);
            // Whether the accounting org itself has the function decides the last argument to
            // getAllToOrg.
            boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(orgId, "04");
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10",
                    "04", orgId, isProduce);
            if (CadEmptyUtils.isEmpty(productOrgs)) {
                continue;
            }
            // The accounting org id is written into the select string as a constant column,
            // tagging every row with the org it was queried under.
            DataSet dataSet = QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getProduceOrgDs", "bos_org",
                    orgId + " as calorg,"+"id as manuorg,"+"number as manuorgnum",
                    new QFilter[]{new QFilter("id", QCP.in, productOrgs)}, null);
            // The first found DataSet starts the result; later ones are appended with union.
            if (produceOrgDs == null) {
                produceOrgDs = dataSet;
            } else {
                produceOrgDs = produceOrgDs.union(dataSet);
            }
        }
        return produceOrgDs;
    }

    /**
     * 获取核算组织已经关账的查询结果Dataset
     */
    private DataSet getCloseAccountTabDs(List<Long> orgList) {
        // Existing close records for every listed accounting org are read regardless of period;
        // initData matches them by the three ids.
        QFilter orgFilter = new QFilter("calorg", QCP.in, orgList);
        DataSet dataSet = QueryServiceHelper.queryDataSet("CostCloseAccountPlugin.getCloseAccountTabDs", "sca_closeaccounttable",
                "calorg,manuorg,costaccount,closeperiod",
                orgFilter.toArray(), null);
        return dataSet;
    }

}
