/*
 * Runs the internal-system import of completed output quantities for an automatic-execution
 * scheme. It acts only for the system-import operation key and checks the executor's specific
 * permission on the app and form. It then resolves organization and cost account pairs together
 * with their cost centers and manufacturing organizations. Each pair is imported under its own
 * distributed lock; per-pair counts become sub-details and their total is written to the scheme
 * log, with users messaged after each pair that did not fail.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.servicehelper.FactnedOutPutServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Any operation key other than system import makes execute return false without writing a log
 * entry.
 */
public class FactnedOutputOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(FactnedOutputOperExecutor.class);
    private String operKey;

    public FactnedOutputOperExecutor(String operKey) {
        this.operKey = operKey;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {

        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        } else {
            int sum = 0;
            boolean hasFailure = false;
            List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
            // Positions 0 and 1 of each array are used as the organization id and the cost account
            // id. A null or empty list logs FAIL and stops before any import.
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_factnedoutputbill", operKey, AutoExecInvEnum.FAIL.getName());
                return false;
            } else {
                //当前方案是否有自动执行权限
                boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(), autoExecSchemeDTO.getAppnum(), "cad_factnedoutputbill", "47156aff000000ac");
                if (!hasPerm) {
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_factnedoutputbill", operKey, AutoExecInvEnum.NO_PERM.getName());
                    return false;
                } else {
                    List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList(10);
                    //获取核算组织id 成本核算要素id
                    List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
                    List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
                    //获取核算组织与成本要素组合
                    Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
                    //获取核算组织与对应生产组织 对应成本中心
                    Map<String, Map<Long, List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "cad_factnedoutputbill");
                    // The per-organization lookups below use Map.get, so an organization missing
                    // from either inner map passes null to the import.
                    Map<Long, List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
                    Map<Long, List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter");

                    for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
                        List<Long> costAccounts = orgCostAccount.getValue();
                        if (!CollectionUtils.isEmpty(costAccounts)) {
                            Long orgId = orgCostAccount.getKey();
                            for (Long costAccount : costAccounts) {
                                // Looked up again for each cost account of the organization.
                                // sucQty and pairFailed reset for each pair, while sum and
                                // hasFailure span the whole run.
                                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgId, orgCostAccountUserList);
                                Integer sucQty = 0;
                                boolean pairFailed = false;
                                String lockId = "FactnedOutputOperExecutor" + orgId + costAccount;
                                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-完工入库数量自动归集锁", "FactnedOutputOperExecutor_0", "macc-sca-form"));
                                try {
                                    // A lock held elsewhere skips the pair through continue. The
                                    // finally block still closes the lock, but the pair gets no
                                    // sub-detail, no message and no failure mark.
                                    boolean isLocked = lock.tryLock();
                                    if (!isLocked) {
                                        continue;
                                    }
                                    logger.info("自动执行-完工产量归集覆盖导入-成本中心：{}", orgCostCenters.get(orgId));
                                    Map<String, String> resultInfo = (Map<String, String>) FactnedOutPutServiceHelper.importCompletion(null, orgId, costAccount, orgCostCenters.get(orgId), orgManuOrgs.get(orgId), autoExecSchemeDTO.getAppnum(), null);
                                    logger.info("完工产量归集返回值：" + resultInfo.toString());
                                    // A missing successQty becomes "0", and a non-numeric value
                                    // throws and is handled by the catch as a failed pair. For
                                    // example, counts of 4 and 0 add 4 to sum, yet both are
                                    // recorded as sub-details.
                                    Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                                    if (resultInfo != null && successQty > 0) {
                                        sum = sum + successQty;
                                        sucQty = sucQty + successQty;
                                    }
                                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, costAccount, successQty));
                                } catch (Exception e) {
                                    // The failure writes a log detail with the organization's name
                                    // and a null result, and the loop continues with the next
                                    // pair.
                                    pairFailed = true;
                                    hasFailure = true;
                                    String detail = String.format(ResManager.loadKDString("核算组织“%s”从内部系统导入失败。", "FactnedOutputOperExecutor_7", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgId));
                                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "cad_factnedoutputbill", operKey, detail);
                                    logger.error(e);
                                } finally {
                                    if (lock != null) {
                                        lock.close();
                                    }
                                }
                                // Sent after the lock is released, only when the import did not fail.
                                if (!userIds.isEmpty() && !pairFailed) {
                                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("完工产量归集执行成功，导入数据%s条。", "FactnedOutputOperExecutor_6", "macc-sca-form"), sucQty));
                                }
                            }
                        }
                    }

                    // Once the permission check passes, the summed count is logged; a failed pair
                    // makes the result FAIL and the step returns false.
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFailure ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_factnedoutputbill", operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
                    return !hasFailure;
                }
            }
        }

    }

}
