/*
 * Runs the automatic manufacturing-fee collection step of an execution scheme, importing fee bills
 * from the internal system for each org and cost account pair. It acts only for the system-import
 * operation, then checks for org/cost-account rows and the executor's permission before grouping
 * cost accounts by org. Each pair runs under a non-blocking distributed lock: it builds a
 * parameter map of current periods, gathers the org's qualifying cost centers and calls
 * MfgfeeBillImportHelper.importMfgFeeBillBySys. A failure in one pair does not stop the loop. The
 * shared hasFailure flag decides both the summary log result and the return value.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Title: MfgFeeCollectOperExecutor
 */
public class MfgFeeCollectOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(MfgFeeCollectOperExecutor.class);

    private String entityName;// 操作的对象

    private String operKey;// 操作

    /**
     * Entity name and operation key are fixed here and reused in the operation check, the
     * permission check and every scheme log entry.
     */
    public MfgFeeCollectOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    /**
     * Returns false when the operation is not system import (nothing is logged), when there are no
     * org/cost-account rows, or when permission is missing. Once the loop is reached it returns
     * false only when the import of some pair failed, so the scheme log is marked as failed.
     */
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(this.operKey)) {
            return false;
        }

        // sum totals successful imports across pairs. hasFailure is set by any pair whose import
        // throws and is never cleared afterwards.
        int sum = 0;
        boolean hasFailure = false;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);

        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();

        // A null or empty row list is logged as a failure before any permission lookup.
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    this.entityName, this.operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }

        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
                autoExecSchemeDTO.getAppnum(), this.entityName, "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    this.entityName, this.operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }

        // Index 0 of each row is read as the org id and index 1 as the cost account id.
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);

        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {

            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }

            for (Long costAccount : costAccounts) {
                // Recipients for this org and cost account are looked up from the same original
                // rows.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                Integer sucQty = 0;
                // pairFailed only gates this pair's message, while hasFailure carries the outcome
                // to the end of the run.
                boolean pairFailed = false;
                // One lock per org/cost-account pair, keyed by the class name, then the org id,
                // then the cost account id. For example, org 100 and account 7 give
                // MfgFeeCollectOperExecutor1007.
                String lockId = "MfgFeeCollectOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-制造费用自动归集锁", "MfgFeeCollectOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();//tryLock()执行后立即返回，不等待
                    // 判断是否拿到锁
                    if (!isLocked) {
                        // A pair whose lock is held elsewhere is skipped with no sub-detail, no
                        // failure mark and no message. finally still closes the lock.
                        continue;
                    }

                    // The map passed to the import holds the app number under appnum. For each
                    // matching system-control row, it also holds the current period id under the
                    // cost account id as a string, and the loaded bd_period object under that id
                    // plus dyn. For example, cost account 7 gives keys 7 and 7dyn.
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("appnum", autoExecSchemeDTO.getAppnum());

                    long orgId = orgCostAccount.getKey();
                    Set<Long> costAccountSet = Collections.singleton(costAccount);

                    QFilter sysOrgQF = new QFilter("org", "=", orgId);
                    QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountSet);

                    // Rows of cal_sysctrlentity for this org whose entries carry this cost account
                    // supply the current period. With no rows, the map holds only appnum.
                    DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.costaccount AS costaccount, entry.currentperiod AS currentperiod",
                            new QFilter[] {sysOrgQF, costAccountQF});
                    if (!CadEmptyUtils.isEmpty(res)) {
                        for (DynamicObject costAccountDy : res) {
                            paramMap.put(costAccountDy.getString("costaccount"), costAccountDy.get("currentperiod"));
                            // The current period id is loaded as a full bd_period object for the
                            // dyn key.
                            DynamicObject curPeriod = BusinessDataServiceHelper.loadSingle(costAccountDy.get("currentperiod"), "bd_period");
                            paramMap.put(costAccountDy.getString("costaccount") + "dyn", curPeriod);
                        }
                    }

                    // Cost centers counted are those accounted to this org with status C and
                    // marked enabled.
                    QFilter qFilter = new QFilter("accountorg", "=", orgId);
                    qFilter.and("status", "=", "C");
                    qFilter.and("enable", "=", Boolean.TRUE);
                    
                    List<Object> costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", qFilter.toArray(), null, -1);
                    // Because 0L is appended, the list handed to the import is never empty, even
                    // when the org has no matching cost centers.
                    costCenterIdList.add(0L);

                    ExecuteResult executeResult = MfgfeeBillImportHelper.importMfgFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap, null);
                    // sum and sucQty grow only on a positive count, while the sub-detail below
                    // keeps the raw count even when it is 0.
                    if (executeResult.getSuccessQty() > 0) {
                        sum += executeResult.getSuccessQty();
                        sucQty = executeResult.getSuccessQty();
                    }
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, executeResult.getSuccessQty()));
                } catch (Exception e) {
                    // The pair gets a failure line naming the org and no success notification.
                    pairFailed = true;
                    hasFailure = true;
                    // The failure entry passes null as its result value. After finally closes the
                    // lock, the loop carries on with the next pair.
                    String detail = String.format(ResManager.loadKDString("核算组织“%s”从内部系统导入失败。", "MfgFeeCollectOperExecutor_4", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, this.entityName, this.operKey, detail);
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                // Users are notified only for pairs that got the lock and imported without an
                // exception, including pairs whose count is 0.
                if (!userIds.isEmpty() && !pairFailed) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("制造费用归集执行成功，导入数据%s条。", "MfgFeeCollectOperExecutor_3", "macc-sca-form"), sucQty));
                }
            }
        }

        // The entry with the summed count is written when the loop finishes; after per-pair
        // failures it marks the result as failed.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO,
                hasFailure ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(),
                this.entityName, this.operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum),
                schemeLogSubDetail);
        // True only when no pair threw. Pairs skipped because their lock was held do not count as
        // failures.
        return !hasFailure;
    }

}
