/*
 * Runs the internal-system import of cost objects for an automatic-execution scheme. It acts only
 * for the system-import operation key and checks the executor's permission over the scheme's
 * organizations. It then walks each organization and cost account pair resolved from the scheme.
 * Each pair is imported under its own distributed lock; per-pair counts are gathered into
 * sub-details and their running total is written to the scheme log at the end. A static helper
 * separately resolves cost center ids for an organization's manufacturing organizations.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadPermissionUtil;
import kd.macc.cad.servicehelper.CostObjectServiceHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.EntityOperEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;
import kd.macc.sca.common.helper.SendMessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * The operation key is fixed at construction, and execute compares it with the system-import key,
 * so any other key makes every call return false without writing a log entry.
 */
public class CostObjectOperExecutor implements Executor {
    private Log logger = LogFactory.getLog(CostObjectOperExecutor.class);
    private String operKey;

    public CostObjectOperExecutor(String operKey) {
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
            // Each array in the list is read by position, index 0 as the organization id and index
            // 1 as the cost account id. A null or empty list logs a FAIL detail and stops before
            // any permission check or import.
            if (CollectionUtils.isEmpty(orgCostAccountUserList)) {
                ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_costobject", operKey, AutoExecInvEnum.FAIL.getName());
                return false;
            } else {
                //当前方案是否有自动执行权限
                String orgIds = autoExecSchemeDTO.getOrgCostAccountUserList().stream().map(orgCostAccountUser -> {
                    return orgCostAccountUser[0];
                }).collect(Collectors.toList()).toString();
                // orgIds is the List.toString form of the first element of each array, so ids 101
                // and 102 give "[101, 102]". It is passed as one string to the permission check
                // along with the executor, app number and form.
                boolean hasPerm = CadPermissionUtil.check(autoExecSchemeDTO.getExecutor(), orgIds, true, autoExecSchemeDTO.getAppnum(), "cad_costobject", "47156aff000000ac");
                if (!hasPerm) {
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "cad_costobject", operKey, AutoExecInvEnum.NO_PERM.getName());
                    return false;
                } else {
                    // Collects one sub-detail for each pair that got its lock and finished the
                    // import; the list is attached to the final log entry.
                    List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList(10);
                    //获取核算组织id 成本核算要素id
                    List<Long> orgList = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 0);
                    List<Long> costAccountIds = ScaAutoExecShemeHelper.getTargetList(orgCostAccountUserList, 1);
                    //获取核算组织与成本要素组合
                    Map<Long, List<Long>> orgCostAccountMap = ScaAutoExecShemeHelper.getOrgCostAccountMap(orgList, costAccountIds, autoExecSchemeDTO.getAppnum());
                    //获取核算组织与对应生产组织 对应成本中心
                    Map<String, Map<Long, List<Long>>> orgAndManuOrgsCostCentersMap = ScaAutoExecShemeHelper.getOrgAndSysImportCostCostCenterMap(orgList, autoExecSchemeDTO.getAppnum(), "cad_costobject");
                    // The per-organization lookups below use Map.get, so an organization missing
                    // from either inner map passes null to the import for that argument.
                    Map<Long, List<Long>> orgManuOrgs = orgAndManuOrgsCostCentersMap.get("manuorg");
                    Map<Long, List<Long>> orgCostCenters = orgAndManuOrgsCostCentersMap.get("costcenter");

                    for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
                        List<Long> costAccounts = orgCostAccount.getValue();
                        if (!CollectionUtils.isEmpty(costAccounts)) {
                            Long orgId = orgCostAccount.getKey();
                            for (Long costAccount : costAccounts) {
                                // Recomputed for every cost account of the same organization; the
                                // list decides who receives the message after each pair.
                                List<Long> userIds = ScaAutoExecShemeHelper.getUserIdsByOrg(orgId, orgCostAccountUserList);
                                // sucQty and pairFailed are reset for each pair, while sum and
                                // hasFailure accumulate across the whole run. For example, pairs
                                // importing 5 and 3 rows send messages with 5 and with 3 and log a
                                // total of 8.
                                Integer sucQty = 0;
                                boolean pairFailed = false;
                                // The lock id joins the class name with both ids, so organization
                                // 101 and account 7 give "CostObjectOperExecutor1017".
                                String lockId = "CostObjectOperExecutor" + orgId + costAccount;
                                DLock lock = DLock.create(lockId, ResManager.loadKDString("自动执行-成本核算对象自动归集锁", "CostObjectOperExecutor_0", "macc-sca-form"));
                                try {
                                    // tryLock does not wait. If the lock is held elsewhere,
                                    // continue skips the pair: the finally block still closes the
                                    // lock, but the pair adds no sub-detail, sends no message and
                                    // is not marked as failed.
                                    boolean isLocked = lock.tryLock();
                                    if (!isLocked) {
                                        continue;
                                    }

                                    Map<String, String> resultInfo = (Map<String, String>) CostObjectServiceHelper.importCostObject(null, orgId, costAccount, orgCostCenters.get(orgId), orgManuOrgs.get(orgId), autoExecSchemeDTO.getAppnum(), null);

                                    logger.info("成本核算对象自动归集返回值：" + resultInfo.toString());
                                    // A missing successQty counts as 0. A value that is not an
                                    // integer throws inside the try and is handled as a failed
                                    // pair.
                                    Integer successQty = Integer.parseInt(resultInfo.get("successQty") != null ? resultInfo.get("successQty") : "0");
                                    if (resultInfo != null && successQty > 0) {
                                        sum = sum + successQty;
                                        sucQty = sucQty + successQty;
                                    }
                                    // The sub-detail records the parsed count even when it is 0,
                                    // with 0L in its second position, while only positive counts
                                    // reach sum and sucQty.
                                    schemeLogSubDetail.add(new SchemeLogSubDetail(orgId, 0L, costAccount, successQty));
                                } catch (Exception e) {
                                    // A failure adds a log detail naming the org; the pair gets no
                                    // sub-detail and no message, and the loop goes on with the next pair.
                                    pairFailed = true;
                                    hasFailure = true;
                                    String detail = String.format(ResManager.loadKDString("核算组织“%s”从内部系统导入失败。", "CostObjectOperExecutor_4", "macc-sca-form"), ScaAutoExecShemeHelper.getNameById("bos_org", orgId));
                                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, null, "cad_costobject", operKey, detail);
                                    logger.error(e);
                                } finally {
                                    if (lock != null) {
                                        lock.close();
                                    }
                                }
                                // Sent after the lock is released, only when the import did not fail.
                                if (!userIds.isEmpty() && !pairFailed) {
                                    SendMessageHelper.sendMCMessage(userIds, String.format(ResManager.loadKDString("成本核算对象归集执行成功，导入数据%s条。", "CostObjectOperExecutor_3", "macc-sca-form"), sucQty));
                                }
                            }
                        }
                    }

                    // Once the permission check passes, the total across all pairs is logged; a failed
                    // pair makes the result FAIL and the step returns false.
                    ScaAutoExecShemeHelper.buildSchemeLogDetail(autoExecSchemeDTO, hasFailure ? SchemeExecuteResultEnum.FAIL.getValue() : SchemeExecuteResultEnum.SUCCESS.getValue(), "cad_costobject", operKey, String.format(AutoExecInvEnum.SUCCESSIMPORTER.getName(), sum), schemeLogSubDetail);
                    return !hasFailure;
                }
            }
        }

    }

    /**
     * Returns cost center ids linked to the organization and the given manufacturing organizations
     * through cad_centermanuorg records in status C. A record must be in effect now, meaning its
     * effective date is at or before now and its expiry date is after now, and it must belong to
     * the app, which defaults to "sca" when appId is empty. The found ids are then narrowed to
     * bos_costcenter rows whose orgduty is 4.
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, final String appId) {
        String tmpAppId = appId;
        if (CadEmptyUtils.isEmpty(tmpAppId)) {
            tmpAppId = "sca";
        }
        Set<Long> centerIds = new HashSet<>(20);
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();
        //根据生产组织过滤成本中心
        final QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in", manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", tmpAppId);
        try (DataSet costCenterDs = QueryServiceHelper.queryDataSet(
                "getCenterIdsByManuOrgIds", "cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray(), null)) {
            for (Row costCenter : costCenterDs) {
                allCenterIds.add(costCenter.getLong("costcenterid"));
            }
        }
        //根据成本中心分类过滤
        if (!CadEmptyUtils.isEmpty(allCenterIds)) {
            final QFilter ccFilter = new QFilter("id", "in", allCenterIds);
            ccFilter.and(new QFilter("orgduty", "=", 4L));
            try (DataSet basicCostCenterDs = QueryServiceHelper.queryDataSet(
                    "getCenterIds", "bos_costcenter", "id", ccFilter.toArray(), null)) {
                for (Row costCenter : basicCostCenterDs) {
                    centerIds.add(costCenter.getLong("id"));
                }
            }
        }
        // When no id passes both filters, the result holds the single value -1L, so the returned
        // set is never empty.
        if (CadEmptyUtils.isEmpty(centerIds)) {
            centerIds.add(-1L);
        }
        return centerIds;
    }
}
