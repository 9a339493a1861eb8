/*
 * Runs the automatic material consumption allocation step of an auto-execution scheme for each org
 * and cost account pair. execute rejects any operation key other than import, an empty pair list
 * and an executor without the specific permission. It then groups cost accounts by org and, for
 * each pair, takes a distributed lock, builds one parameter map through getCostAccountMaps and
 * passes it to an allocation routine chosen by app number. getCostAccountMaps wraps the pair in an
 * in-memory data set (getOriginalData, getRowMeta), queries cost account and system control data
 * in getParamData, and picks the matching row in getCurParamRow. Success counts are summed into
 * one final scheme log entry with a sub-detail for each pair.
 */
package kd.macc.sca.business.invocation.executor;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MatAllocHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class MatAllocOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(MatAllocOperExecutor.class);
    private String entityName;
    private String operKey;
    /**
     * Resolved by reflection in the aca branch of execute; if the class or method cannot be found
     * at run time, the exception is caught there and the pair counts as failed.
     */
    private static final String ACA_CLASSPATH = "kd.macc.aca.algox.alloc.AcaMatAllocHelper";
    private static final String ACA_METHODNAME  = "toAlloc";

    public MatAllocOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Only the import operation key is handled; any other key returns false without writing
        // any scheme log entry.
        if (!EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
            return false;
        }
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        // Without this specific permission, a NO_PERM failure detail is logged and nothing is
        // allocated for any pair.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), entityName, "80513208000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }
        int sum = 0;
        boolean hasFailure = false;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        // Column 0 of each entry is the org id and column 1 the cost account id; the helper
        // regroups them so each org is visited once with its cost account list.
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList,costAccountIds, autoExecSchemeDTO.getAppnum());
        // Created once and shared by all pairs: the sca and aca branches replace it, while the
        // other two branches only set its reason map.
        AllocResult allocResult = new AllocResult();
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            for (Long costAccount : costAccounts) {
                // Users are matched on both the org and the cost account, so each pair notifies
                // only its own users.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                int sucQty = 0;
                boolean pairFailed = false;
                // The key joins the class name, org id and cost account id, so concurrent runs on
                // the same pair exclude each other while other pairs proceed.
                String lockId = "MatAllocOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-材料耗用自动分配锁", "MatAllocOperExecutor_0", "macc-sca-form"));
                try {
                    // On a lock miss, continue still runs the finally block and then skips the
                    // pair entirely: no sub-detail, no message and no failure flag.
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        continue;
                    }
                    // The pair is wrapped as a one-element list so the parameter query covers only
                    // this org and cost account; a null or empty result means no cost account row
                    // matched, and the pair is skipped the same way as a lock miss.
                    List<Map<String, Object>> costAccountList = getCostAccountMaps(orgCostAccount.getKey(), costAccount, Collections.singletonList(new Long[]{orgCostAccount.getKey(), costAccount}), autoExecSchemeDTO.getAppnum());
                    if (CadEmptyUtils.isEmpty(costAccountList)){
                        continue;
                    }
                    // The branch order matters: for a non-sca app, a group or crop group cost
                    // account whose price check passes goes to toAEcaAlloc before the aca and eca
                    // branches are tried.
                    if ("sca".equals(autoExecSchemeDTO.getAppnum())) {
                        allocResult = ScaMatAllocHelper.toAlloc(costAccountList, null);
                    } else if ((GroupCostHelper.isGroupCostAccount(costAccount) || GroupCostHelper.isCropGroupCostAccount(costAccount))
                            && GroupCostHelper.isEliminPrice(costAccount)) {
                        // Only the first, and only, parameter map is passed here.
                        Map<String, String> responseInfo = MatAllocHelper.toAEcaAlloc(costAccountList.get(0),null);
                        allocResult.setReasonMap(responseInfo);
                    } else if ("aca".equals(autoExecSchemeDTO.getAppnum())) {
                        // A new instance is created for each pair, and toAlloc(List, String, Map)
                        // is invoked with the parameter list and two nulls.
                        Class<?> doClass = Class.forName(ACA_CLASSPATH);
                        Object obj = doClass.newInstance();
                        Method method = doClass.getMethod(ACA_METHODNAME, List.class, String.class, Map.class);
                        Object object = method.invoke(obj, costAccountList, null, null);
                        // The JSON round trip converts the returned object, whose type is not
                        // known here, into an AllocResult by matching property names.
                        allocResult = JSON.parseObject(JSON.toJSONString(object), AllocResult.class);
                    } else if ("eca".equals(autoExecSchemeDTO.getAppnum())) {
                        Map<String, String> responseInfo = MatUseServiceHelper.importMatUse(orgCostAccount.getKey(), costAccountList, null, autoExecSchemeDTO.getAppnum(), "aca_matalloc");
                        allocResult.setReasonMap(responseInfo);
                    }
                    Map<String, String> responseInfo = allocResult.getReasonMap();
                    // A missing count becomes 0; for a reason map holding successQty "12", the sum
                    // grows by 12, and both the sub-detail and the user message show 12.
                    Integer successQty = responseInfo.get("successQty") != null? Integer.valueOf(responseInfo.get("successQty")):0;
                    sum += successQty;
                    sucQty = successQty;
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, successQty));
                } catch (Exception e) {
                    // Any exception, including the reflective ones, marks the pair as failed and
                    // logs a detail naming the org; sum and the sub-details are left unchanged for
                    // that pair.
                    pairFailed = true;
                    hasFailure = true;
                    String detail = String.format(ResManager.loadKDString("核算组织“%s”导入数据失败。", "MatAllocOperExecutor_8", "macc-sca-form"),
                            ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                // Runs after the finally, only when the allocation did not fail.
                if (!userIds.isEmpty() && !pairFailed) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("材料耗用分配执行成功，数据%s条。", "MatAllocOperExecutor_3", "macc-sca-form"), sucQty));
                }
            }
        }
        // The final entry is marked FAIL if any pair failed; otherwise it is SUCCESS, even when
        // every pair was skipped. Its text carries the total count, and the per-pair sub-details
        // are attached.
        if(EntityOperEnum.OPER_IMPORT.getValue().equals(operKey))
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFailure ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
                    String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(),sum),schemeLogSubDetail);
        else
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey, AutoExecInvEnum.SUCCESS.getName());
        // True unless a pair threw; pairs skipped because of a lock miss or a missing row do not
        // count as failures.
        return !hasFailure;
    }

    /**
     * Returns a one-element list holding the parameter map the allocation routines read, or null
     * when no cost account row matches the org and cost account.
     */
    private  List<Map<String, Object>> getCostAccountMaps(Long orgId,Long costAccountId, List<Long[]> orgCostAccountUserList,String appNum) {
        DataSet paramDataSet = getParamData(orgCostAccountUserList);
        Row row = getCurParamRow(paramDataSet,orgId,costAccountId);
        if(row == null)
            return null;
        List<Map<String, Object>> costAccountList = new ArrayList<>(10);
        Map<String, Object> costaccountMap = new HashMap<>();
        costaccountMap.put("org", row.getLong("org"));
        costaccountMap.put("manuorg", 0L);
        costaccountMap.put("costaccountnum", row.getString("number"));
        costaccountMap.put("costaccountId", row.getLong("costaccount"));
        // A missing currency defaults to 0 and a missing amount precision to 10.
        costaccountMap.put("currencyId", row.getLong("currency") == null?0L:row.getLong("currency"));
        costaccountMap.put("amtprecision", row.getInteger("amtprecision") == null?10:row.getInteger("amtprecision"));
        // May be null when no system control entry matched, because getParamData uses a left join.
        costaccountMap.put("currentperiodId", row.getLong("currentperiod"));
        costaccountMap.put("appnum", appNum);
        costAccountList.add(costaccountMap);
        return  costAccountList;
    }

    /**
     * Returns the first row whose org and cost account both equal the arguments, or null for a
     * null or empty data set or when there is no match.
     */
    private Row getCurParamRow(DataSet paramDataSet,Long orgId,Long costAccountId) {
        if(paramDataSet == null || paramDataSet.isEmpty())
            return null;

        // The copy is iterated and is closed in the finally block whether or not a row matches.
        DataSet newDataSet = paramDataSet.copy();

        try {
            Iterator<Row> iterator = newDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();

                // The id arguments are compared with equals, so a row holding a null org or cost
                // account never matches.
                if(orgId.equals(row.getLong("org")) && costAccountId.equals(row.getLong("costaccount"))) {
                    return row;
                }
            }
            return null;
        } finally {
            newDataSet.close();
        }
    }

    /**
     * Builds one OR filter for each table from every input pair, queries cost accounts and system
     * control entries, and left-joins them on org and cost account.
     */
    private DataSet getParamData(List<Long[]> orgCostAccountUserList) {
        DataSet originalDataSet = getOriginalData(orgCostAccountUserList);
        QFilter accountFilter = null;
        QFilter sysCtrlFilter = null;

        for(Row row:originalDataSet) {
            // Each pair adds (calorg = org AND id = cost account) to the account filter and (org =
            // org AND entry.costaccount = cost account) to the system control filter.
            QFilter tempFilter1 = new QFilter("calorg", "=", row.getLong("orgid"));
            tempFilter1.and("id", "=", row.getLong("costaccountid"));

            if(accountFilter == null)
                accountFilter = tempFilter1;
            else
                accountFilter.or(tempFilter1);

            QFilter tempFilter2 = new QFilter("org", "=", row.getLong("orgid"));
            tempFilter2.and("entry.costaccount", "=", row.getLong("costaccountid"));
            if(sysCtrlFilter == null)
                sysCtrlFilter = tempFilter2;
            else
                sysCtrlFilter.or(tempFilter2);
        }

        // 成本账簿--查询条件
        String selectFields = "id costaccount,number,calorg org,calpolicy.currency currency,calpolicy.currency.amtprecision amtprecision";
        // The aliases rename id to costaccount and calorg to org, so both data sets share the org
        // and costaccount join columns.
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".accountDataSet", "cal_bd_costaccount", selectFields, new QFilter[] { accountFilter }, null);
        selectFields = "org,entry.costaccount costaccount,entry.currentperiod currentperiod";
        DataSet sysCtrlDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".sysCtrlDataSet", "cal_sysctrlentity", selectFields, new QFilter[] { sysCtrlFilter }, null);
        // The result keeps every account column and adds currentperiod, which is null for accounts
        // that have no system control match.
        return accountDataSet.leftJoin(sysCtrlDataSet).on("org", "org").on("costaccount", "costaccount")
                .select(accountDataSet.getRowMeta().getFieldNames(), new String[] { "currentperiod" }).finish();
    }

    /**
     * Copies the first two values of each entry (org id, cost account id) into a row, so every
     * array must have at least two elements; returns null for an empty list.
     */
    private DataSet getOriginalData(List<Long[]> orgCostAccountUserList) {
        RowMeta rowMeta = getRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Object[] rowData;
        Field[] fields = rowMeta.getFields();
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            rowData = new Object[fields.length];
            System.arraycopy(orgCostAccountUser, 0, rowData, 0, fields.length);
            dataList.add(rowData);
        }
        if (dataList.isEmpty()) {
            return null;
        }
        return Algo.create("macc.sca.business.MatAllocOperExecutor").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * The field order (orgid, then costaccountid) matches the array positions copied in
     * getOriginalData.
     */
    private RowMeta getRowMeta() {
        Field[] fields = new Field[]{
                new Field("orgid", DataType.LongType),
                new Field("costaccountid", DataType.LongType)
        };
        return new RowMeta(fields);
    }
}
