/*
 * Runs the material consumption collection step of an auto-execution scheme, importing consumption
 * data from internal systems for each org and cost account pair. execute accepts only the system
 * import operation key, a non-empty pair list and an executor who passes the permission check on
 * the listed orgs. It then loads each org's cost centers and manufacturing orgs once. For each
 * pair, it locks, imports, records a sub-detail and notifies users. The per-pair counts are summed
 * into one final scheme log entry.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.servicehelper.MatUseServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

public class MatUseCollectOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(MatUseCollectOperExecutor.class);
    private String operKey;
    private String entityName;

    public MatUseCollectOperExecutor(String entityName, String operKey) {
        this.entityName = entityName;
        this.operKey = operKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Any operation key other than system import returns false without writing a log entry.
        if (!EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
            return false;
        }

        int sum = 0;
        boolean hasFailure = false;
        List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
        List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
        if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        // The org ids are passed as the list's string form, such as "[100, 200]", including any
        // repeated ids.
        String orgIds = (autoExecSchemeDTO.getOrgCostAccountUserList().stream().map(orgCostAccountUser -> orgCostAccountUser[0]).collect(Collectors.toList())).toString();
        boolean hasPerm = CadPermissionUtil.check(autoExecSchemeDTO.getExecutor(), orgIds, true, autoExecSchemeDTO.getAppnum(), entityName, "47156aff000000ac");
        if (!hasPerm) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey, AutoExecInvEnum.NO_PERM.getName());
            return false;
        }
        List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
        List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
        Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList,costAccountIds, autoExecSchemeDTO.getAppnum());
        // Both maps are keyed by org id and are computed once for all orgs, then looked up for
        // each pair when importing.
        Map<String, Map<Long, List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "sca_matusecollect");
        Map<Long, List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
        Map<Long, List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter");
        for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
            List<Long> costAccounts = orgCostAccount.getValue();
            if (CollectionUtils.isEmpty(costAccounts)) {
                continue;
            }
            Long orgId = orgCostAccount.getKey();
            for (Long costAccount : costAccounts) {
                // Users are selected by org alone, so an org's users get one message for each of
                // its cost accounts.
                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgId, orgCostAccountUserList);
                Integer sucQty = 0;
                boolean pairFailed = false;
                String lockId = "MatUseCollectOperExecutor" + orgId + costAccount;
                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-材料耗用量自动归集锁", "MatUseCollectOperExecutor_0", "macc-sca-form"));
                try {
                    // On a lock miss, continue still runs the finally block and then skips the
                    // pair: no sub-detail, no message and no failure flag.
                    boolean isLocked = lock.tryLock();
                    if (!isLocked) {
                        continue;
                    }
                    logger.info("自动执行-材料耗用归集覆盖导入-成本中心：{}", orgCostCenters.get(orgId));
                    // The org's cost centers and manufacturing orgs are passed in, and the entity
                    // name is passed as the target.
                    Map<String,String> resultInfo = MatUseServiceHelper.importMatUse(
                            null, orgId, costAccount,
                            orgCostCenters.get(orgId), orgManuOrgs.get(orgId),
                            autoExecSchemeDTO.getAppnum(), entityName,null);
                    // A missing count is read as "0"; with "5", both sum and sucQty grow by 5,
                    // while a zero count adds nothing but is still recorded in the sub-detail.
                    Integer successQty = Integer.parseInt(resultInfo.get("successQty")!=null?resultInfo.get("successQty"):"0");
                    if (resultInfo != null && successQty > 0) {
                        sum += successQty;
                        sucQty += successQty;
                    }
                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, costAccount, successQty));
                } catch (Exception e) {
                    // A failed pair gets a failure line naming the org, no sub-detail and no
                    // success message; the step then returns false, so the run is logged as failed.
                    pairFailed = true;
                    hasFailure = true;
                    String detail = String.format(ResManager.loadKDString("核算组织“%s”从内部系统导入失败。", "MatUseCollectOperExecutor_4", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgId));
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, entityName, operKey, detail);
                    logger.error("自动执行-材料耗用归集覆盖导入(入口)：" + e);
                    logger.error(e);
                } finally {
                    if (lock != null) {
                        lock.close();
                    }
                }
                // Sent after the finally, only for a pair whose import did not fail.
                if (!userIds.isEmpty() && !pairFailed) {
                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("材料耗用归集执行成功，导入数据%s条。", "MatUseCollectOperExecutor_3", "macc-sca-form"), sucQty));
                }
            }
        }
        // The final entry is FAIL if any pair failed, and SUCCESS otherwise, even if every pair
        // was skipped; its text carries the total count and the per-pair sub-details.
        ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFailure ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), entityName, operKey,
                String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(),sum),schemeLogSubDetail);
        // True unless some pair threw an exception.
        return !hasFailure;
    }

}
