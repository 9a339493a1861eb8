/*
 * Runs the automatic in-cost-center allocation step of an execution scheme for each org and cost
 * account the scheme covers. It first checks that the scheme has org/cost-account rows and that
 * the executor holds the required permission. It then groups cost accounts by org and handles each
 * pair under a non-blocking distributed lock. Only the eca app with the import operation does real
 * work for a pair: it deletes existing allocation bills for the current period, re-imports them
 * through MfgFeeInnerCostcenterAllocService and confirms the bills left in allocated status in
 * batches. Per-pair counts feed sub-details and a running total for one summary log entry, and
 * users linked to each pair get a message with that pair's count.
 */
package kd.macc.sca.business.invocation.executor;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Title: MfgFeeCcoOperExecutor
 */
public class MfgFeeCcoOperExecutor implements Executor {

    private Log logger = LogFactory.getLog(MfgFeeCcoOperExecutor.class);

    private String entityName;// 操作的对象

    private String operKey;// 操作

    /**
     * Entity name and operation key are fixed here and reused in the permission check and in every
     * scheme log entry this executor writes.
     */
    public MfgFeeCcoOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        // Each row holds an org id at index 0 and a cost account id at index 1, as read by
        // getTargetList below. A null or empty list ends the run as a failure before any
        // permission lookup.
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();

        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    this.entityName, this.operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }

        // The permission is checked for the configured entity under the scheme's app and executor.
        // Without it, a no-permission failure entry is logged and nothing is imported.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
                autoExecSchemeDTO.getAppnum(), this.entityName, "80513208000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),
                    this.entityName, this.operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }

        // sum totals success counts across all pairs for the summary message. schemeLogSubDetail
        // gets one entry for each pair whose import call completed.
        int sum = 0;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);

        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);

        // Orgs map to the cost accounts the helper resolves for this app. An org whose list is
        // empty is skipped just below.
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {

            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }

            for (Long costAccount : costAccounts) {
                // Recipients for this org and cost account are looked up from the same original
                // rows.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrgCostAccount(orgCostAccount.getKey(), costAccount, orgCostAccountUserList);
                // Stays 0 unless the import reports successes, so a pair that did no work is
                // reported with 0 in its message.
                Integer sucQty = 0;
                // One lock per org/cost-account pair, keyed by the class name, then the org id,
                // then the cost account id. For example, org 100 and account 7 give
                // MfgFeeCcoOperExecutor1007, so two runs cannot work on the same pair at once.
                String lockId = "MfgFeeCcoOperExecutor" + orgCostAccount.getKey() + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本中心内分配锁", "MfgFeeCcoOperExecutor_0", "macc-sca-form"));
                try {
                    boolean isLocked = lock.tryLock();//tryLock()执行后立即返回，不等待
                    // 判断是否拿到锁
                    if (!isLocked) {
                        // When the lock is held elsewhere, the pair is skipped with no sub-detail
                        // and no message. This continue still passes through finally, which closes
                        // the lock.
                        continue;
                    }
                    // Only eca with the import operation performs work. For any other app or
                    // operation, the pair takes the lock, does nothing, and its users still get a
                    // message with a count of 0.
                    if ("eca".equals(autoExecSchemeDTO.getAppnum()) && EntityOperEnum.OPER_IMPORT.getValue().equals(this.operKey)) {
                        MfgFeeAllocImportParam importDto = null;
                        try {
                            importDto = new MfgFeeAllocImportParam();
                            importDto.setAppnum(autoExecSchemeDTO.getAppnum());
                            long orgId = orgCostAccount.getKey();
                            importDto.setOrg(orgId);
                            importDto.setCostaccount(costAccount);
                            // The current period of the cost account drives the import. Without
                            // one, the pair is skipped, leaving no sub-detail and no message.
                            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount);
                            if (curPeriod == null) {
                                continue;
                            }
                            importDto.setPeriod(curPeriod.getLong("id"));
                            importDto.setEnableFactory(false);
                            MfgFeeInnerCostcenterAllocService service = new MfgFeeInnerCostcenterAllocService();

                            // 如果数据已存在，先删除
                            boolean billHasData = service.isBillHasData(importDto, "cad_mfgfeeallocco");
                            if (billHasData) {
                                // Deleting first makes a re-run replace the bills already held for
                                // this org, cost account and period instead of adding to them.
                                service.deleteInnerCostcenterBills(importDto);
                            }
                            ExecuteResult result = service.feeAllocInnerCostcenterImport(importDto, null);
                            // sum and sucQty change only on a positive count, while the sub-detail
                            // below records the raw count even when it is 0.
                            if (result.getSuccessQty() > 0) {
                                sum += result.getSuccessQty();
                                sucQty = result.getSuccessQty();

                                // 导入成功后分配成功的自动确认
                                List<Long> allocEntityBillIds = service
                                        .getCoEntityBillIds(importDto, ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
                                if (!CadEmptyUtils.isEmpty(allocEntityBillIds)) {
                                    // Bills are confirmed in chunks of the batch_push_size
                                    // parameter, with 100 given as the default. For example, 250
                                    // ids with size 100 become three confirm calls of 100, 100 and
                                    // 50 ids.
                                    int batchPushSize = CadBgParamUtils.getCadParamForInt("batch_push_size", 100);
                                    List<List<Long>> partition = Lists.partition(allocEntityBillIds, batchPushSize);
                                    int size = partition.size();
                                    logger.info("成本中心内分配导入分批确认数量：{}", partition.size());
                                    // Batches are confirmed in order, with a progress line logged
                                    // after each one.
                                    for (int i = 0; i < size; i++) {
                                        OperationServiceHelper.executeOperate("op_confirm",
                                                "cad_mfgfeeallocco", partition.get(i).toArray(),
                                                OperateOption.create());
                                        logger.info("成本中心内分配导入第 {} / {} 批确认完成", i + 1, size);
                                    }
                                }
                            }
                            schemeLogSubDetail.add(
                                    new SchemeLogSubDetail(orgCostAccount.getKey(), 0L, costAccount, result.getSuccessQty()));
                        } catch (Exception e) {
                            // A failure anywhere in this pair's delete, import or confirm logs an
                            // entry naming the org, with a null result value. The return then ends
                            // the whole run: later pairs are skipped, this pair's users get no
                            // message and no summary entry is written. finally still closes the
                            // lock.
                            String detail = String.format(ResManager.loadKDString("核算组织“%s”导入数据失败。", "MfgFeeCcoOperExecutor_5", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgCostAccount.getKey()));
                            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null,
                                    this.entityName, this.operKey, detail);
                            logger.error(e);
                            return false;
                        }
                    }
                } catch (Exception ex) {
                    // Only errors outside the inner try land here, such as from tryLock. They are
                    // logged, and the pair still goes on to notification and the loop moves to the
                    // next pair.
                    logger.error(ex);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                // Every pair that got past the lock without a skip or an early return notifies its
                // users, using sucQty.
                if (!userIds.isEmpty()) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("成本中心内分配执行成功，数据%s条。", "MfgFeeCcoOperExecutor_2", "macc-sca-form"), sucQty));
                }
            }
        }
        // For the import operation, the summary carries the summed count and the per-pair
        // sub-details. Otherwise a plain success entry is written. Either way the run returns
        // true.
        if (EntityOperEnum.OPER_IMPORT.getValue().equals(this.operKey)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
                    this.entityName, this.operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum),
                    schemeLogSubDetail);
        } else {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),
                    this.entityName, this.operKey, AutoExecInvEnum.SUCCESS.getName());
        }
        return true;
    }

}
