/*
 * Runs the scheduled AI range roll-up for each accounting org and cost account pair in an
 * execution scheme. execute checks the operation key and the pair list. For each pair, runAllTask
 * takes a fixed-name lock and calls runTask. runTask resolves the accounting cost type and takes
 * its first linked simulated cost type. It then identifies range materials, re-rolls failed
 * (status 3) rows, rolls pending (status 0) rows, and creates cost update bills for rows completed
 * today (status 2) that have no bill number. Rolling and bill creation are sent in batches of
 * BATCH_SIZE, and per-pair failures are only logged.
 */
package kd.macc.sca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.mservice.ai.AiCalcServiceImpl;
import kd.macc.cad.mservice.ai.CostUpdateServiceImpl;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.CostUpdateMaterialDTO;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;
import kd.macc.cad.mservice.ai.helper.AiCalcHelper;
import kd.macc.sca.business.invocation.Executor;
import kd.macc.sca.common.enums.AutoExecInvEnum;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;
import kd.macc.sca.common.helper.ScaAutoExecShemeHelper;

/**
 * AI自动物料范围卷算 - 调度执行器
 * 按执行方案配置的成本账户，调用 AiCalcServiceImpl 执行核算，
 * 并将状态为"核算失败"的数据重新纳入执行。
 * 核算完成后自动生成成本更新单（同成本类型+当天+状态=核算完成+未更新单）。
 */
public class AutoAICalcMaterialExecutor implements Executor {

    private static final Log LOG = LogFactory.getLog(AutoAICalcMaterialExecutor.class);

    /**
     * Fixed lock name shared by every pair, so while one holder has it, other calls to runAllTask
     * fail fast instead of waiting.
     */
    private static final String AUTO_AICALC_LOCK = "auto_aicalc_lock";

    /**
     * Operation keys this executor accepts; the static block fills it with only AI_CALC, and
     * execute rejects any other oprKey.
     */
    private static final Set<String> operateKeySet = new HashSet<String>();

    /**
     * Entity name and operation key are only passed through to the scheme log entries and log
     * lines.
     */
    private String entityName;
    private String oprKey;

    /** 每批处理的最大物料数量 */
    private static final int BATCH_SIZE = 50;

    static {
        operateKeySet.add("AI_CALC");
    }

    public AutoAICalcMaterialExecutor(String entityName, String oprKey) {
        this.entityName = entityName;
        this.oprKey = oprKey;
    }

    @Override
    public boolean execute(AutoExecSchemeDTO param) {
        LOG.info("AutoAICalcMaterialExecutor task start, oprKey={}", oprKey);
        // The key check comes before the null check on param, so a wrong key is logged as FAIL
        // with whatever param was given.
        if (!operateKeySet.contains(oprKey)) {
            ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.FAIL.getValue(),
                    this.entityName, this.oprKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }
        if (param == null) {
            return false;
        }
        // An empty pair list is recorded as FAIL; a non-empty list is recorded as SUCCESS at the
        // end, whatever each pair returns.
        if (CadEmptyUtils.isEmpty(param.getOrgCostAccountUserList())) {
            LOG.info("AutoAICalcMaterialExecutor task is over, because param or accountOrg is empty!");
            ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.FAIL.getValue(),
                    this.entityName, this.oprKey, AutoExecInvEnum.FAIL.getName());
            return false;
        }

        List<Long[]> orgCostAccountUserList = param.getOrgCostAccountUserList();
        for (Long[] orgCostAccountUser : orgCostAccountUserList) {
            // Index 0 is read as the accounting org and index 1 as the cost account; null entries
            // and empty arrays are skipped.
            if (orgCostAccountUser != null && orgCostAccountUser.length > 0) {
                Long accountOrgId = orgCostAccountUser[0];
                Long costAccountId = orgCostAccountUser[1];
                LOG.info("autoCalcMaterialExecutor task all start run,accountOrgId={}", accountOrgId);
                // The result only feeds the log, so a pair that fails or loses the lock does not
                // stop later pairs or change the scheme outcome.
                boolean result = runAllTask(accountOrgId, costAccountId, new ArrayList<String>());
                LOG.info("autoCalcMaterialExecutor task all end run,accountOrgId={}, result={}", accountOrgId, result);
            }
        }
        ScaAutoExecShemeHelper.buildSchemeLogDetail(param, SchemeExecuteResultEnum.SUCCESS.getValue(),
                this.entityName, this.oprKey, AutoExecInvEnum.SUCCESS.getName());
        return true;
    }

    private boolean runAllTask(Long accountOrgId, Long costaccountId, List<String> statusList) {
        DLock lock = DLock.create(AUTO_AICALC_LOCK,
                ResManager.loadKDString("AI物料范围卷算同步锁", "AutoAICalcMaterialExecutor_0", "macc-sca-form", new Object[0]));
        // tryLock does not wait: if the lock is held elsewhere, this pair is skipped and false is
        // returned.
        if (!lock.tryLock()) {
            LOG.info("runAllTask accountOrgId={}, get lock={} fail.", accountOrgId, AUTO_AICALC_LOCK);
            return false;
        }
        boolean result = false;
        // Any exception from runTask becomes false, so the lock is still released in finally and
        // the loop in execute goes on.
        try {
            result = runTask(accountOrgId, costaccountId);
        } catch (Exception e) {
            result = false;
            LOG.error("runAllTask accountOrgId={}, error=", accountOrgId, e);
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
        return result;
    }

    /**
     * AI自动范围卷算任务执行逻辑
     */
    public boolean runTask(Long accountOrgId, Long costaccountId) {
        // Steps run in a fixed order. Materials are identified first so the status queries see the
        // synced range rows. Failed rows are retried before pending ones. Update bills come last
        // so rows completed in this run are included. Any exception makes the method return false.
        long taskStartTime = System.currentTimeMillis();
        try {
            AiCalcServiceImpl aiCalcServiceImpl = new AiCalcServiceImpl();
            // 通过accountOrgId和costAccountId获取核算成本类型
            Long assCosttypeId = CostTypeHelper.getCostTypeByOrgAndCostAccount(accountOrgId, costaccountId, false);
            // A missing or zero accounting cost type ends the run before any service call is made.
            if (assCosttypeId == null || assCosttypeId == 0) {
                LOG.error("AutoAICalcMaterialExecutor assCosttypeId is null");
                return false;
            }
            // 通过 assCosttypeId (核算成本类型) 获取模拟成本类型
            List<Long> mnCostTypes = CostTypeHelper.getMnCostByHs(assCosttypeId);
            if (CadEmptyUtils.isEmpty(mnCostTypes)) {
                LOG.error("AutoAICalcMaterialExecutor 未找到核算成本类型 {} 关联的模拟成本类型", assCosttypeId);
                return false;
            }
            // Only this one simulated cost type is rolled; any others linked to the same
            // accounting cost type are not processed here.
            Long costtypeId = mnCostTypes.get(0); // 取第一个模拟成本类型

            // 通过 costtypeId 获取卷算设置（bomDays、mftDays）
            Map<String, Integer> rs = AiCalcHelper.queryRollingSetting(costtypeId);
            // 1. 识别并同步范围物料
            MaterialIdentifyRequest mir = new MaterialIdentifyRequest();
            mir.setCostTypeId(costtypeId);
            mir.setBomDays(rs.get("bomDays"));
            mir.setMftDays(rs.get("mftDays"));
            aiCalcServiceImpl.identifyMaterials(mir);

            // 2. 查询 cad_aiautocalcmatrange 状态=核算失败(3) 的物料，按批次执行
            List<Material> failMaterials = queryMaterialsByStatus(costtypeId, "3");
            if (!failMaterials.isEmpty()) {
                LOG.info("runTask 重试失败物料，costTypeId={}，数量={}", costtypeId, failMaterials.size());
                executeBatch(aiCalcServiceImpl, costtypeId, failMaterials);
            }

            // 3. 查询 cad_aiautocalcmatrange 状态=待核算(0) 的物料
            List<Material> pendingMaterials = queryMaterialsByStatus(costtypeId, "0");
            if (!pendingMaterials.isEmpty()) {
                LOG.info("runTask 执行待卷算物料，costTypeId={}，数量={}", costtypeId, pendingMaterials.size());
                executeBatch(aiCalcServiceImpl, costtypeId, pendingMaterials);
            }

            // 4. 生成成本更新单：同成本类型 + 当天卷算 + 状态=核算完成(2) + 单据编码为" "或null
            createCostUpdateBills(costtypeId);
            LOG.error("AutoAICalcMaterialExecutor runalltime is {}", System.currentTimeMillis() - taskStartTime);
            return true;
        } catch (Exception e) {
            LOG.error("autoCalcMaterialExecutor task accountOrgId={}, error=", accountOrgId, e);
        }
        return false;
    }

    /**
     * 按批次调用 executeRolling
     */
    private void executeBatch(AiCalcServiceImpl aiCalcServiceImpl, Long costTypeId, List<Material> materials) {
        // The list is cut into slices of BATCH_SIZE. For example, 120 materials give i = 0, 50,
        // 100 with ends 50, 100, 120, so batches 1, 2 and 3 hold 50, 50 and 20 materials.
        for (int i = 0; i < materials.size(); i += BATCH_SIZE) {
            int end = Math.min(i + BATCH_SIZE, materials.size());
            // The slice is copied into its own list before it goes into the request, so the
            // request does not hold a view backed by materials.
            List<Material> batch = new ArrayList<Material>(materials.subList(i, end));
            int batchNo = i / BATCH_SIZE + 1;
            LOG.info("executeBatch costTypeId={}，批次 {}，本批数量={}", costTypeId, batchNo, batch.size());
            RollingRequest request = new RollingRequest();
            request.setCostTypeId(costTypeId);
            request.setMaterials(batch);
            CustomApiResult<RollingResultDTO> result = aiCalcServiceImpl.executeRolling(request);
            // A null error code counts as success; a failed batch is only logged and the next
            // batch still runs.
            LOG.info("executeBatch costTypeId={}，批次 {} 完成，result={}",
                    costTypeId, batchNo, result.getErrorCode() == null ? "成功" : result.getErrorCode());
        }
    }

    /**
     * 查询指定成本类型、指定范围状态的物料列表
     */
    private List<Material> queryMaterialsByStatus(Long costTypeId, String status) {
        List<Material> materials = new ArrayList<Material>();
        // Status is matched as a string code; runTask passes 3 for failed and 0 for pending.
        QFilter filter = new QFilter("costtype", "=", costTypeId)
                .and("status", "=", status);
        DataSet ds = QueryServiceHelper.queryDataSet(
                "AutoAICalcMaterialExecutor#queryByStatus",
                "cad_aiautocalcmatrange",
                "material,auxpty",
                new QFilter[]{filter}, null);
        try {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                long materialId = row.getLong("material");
                // Rows with material id 0 are dropped. An auxpty of 0 means no auxiliary property,
                // so that id is left unset rather than stored as 0.
                if (materialId == 0) {
                    continue;
                }
                Material mat = new Material();
                mat.setMaterialId(materialId);
                long auxpty = row.getLong("auxpty");
                if (auxpty != 0) {
                    mat.setMaterialAuxPropId(auxpty);
                }
                materials.add(mat);
            }
        } finally {
            // Closing in finally releases the dataset even if reading a row throws.
            if (ds != null) {
                ds.close();
            }
        }
        return materials;
    }

    /**
     * 成本更新单生成结果信息
     */
    private static class CostUpdateBillInfo {
        /**
         * Per-batch outcome. billNo is empty when a success returns no data and null on failure.
         * materialCount falls back to the batch size when the service gives no count.
         */
        private String billNo;
        private int materialCount;
        private boolean success;
        private String errorMsg;

        CostUpdateBillInfo(String billNo, int materialCount, boolean success, String errorMsg) {
            this.billNo = billNo;
            this.materialCount = materialCount;
            this.success = success;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * 查询当天核算完成且未生成成本更新单的物料，按批次调用 createCostUpdateBill
     */
    private List<CostUpdateBillInfo> createCostUpdateBills(Long costTypeId) {
        // 获取当天时间范围
        Date today = DateUtils.getDayStartTime(new Date());
        // Start and end of the current day bound rollingdate, so only rows rolled today qualify;
        // completed rows from earlier days without a bill are not picked up.
        Date todayEnd = DateUtils.getDayEndTime(new Date());

        // 查询当天核算完成(状态=2)且核算时间为当天的物料
        QFilter filter = new QFilter("costtype", "=", costTypeId)
                .and("rollingdate", ">=", today)
                .and("rollingdate", "<=", todayEnd)
                .and("status", "=", "2");// 核算完成
        // 单据编码为 " " 或 null（未生成过成本更新单）
        QFilter noUpdateBill = new QFilter("costupdatenum", "=", " ")
                .or("costupdatenum", "is null", null);
        // The blank-or-null bill number condition is joined to the cost type, date and status
        // filter, so rows that already carry a bill number are left out.
        filter.and(noUpdateBill);

        List<CostUpdateMaterialDTO> updateMaterials = new ArrayList<CostUpdateMaterialDTO>();
        // try-with-resources closes the dataset. The same zero-material skip and optional
        // auxiliary property rule as in queryMaterialsByStatus apply.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "AutoAICalcMaterialExecutor#queryForUpdate",
                "cad_aiautocalcmatrange",
                "material,auxpty",
                new QFilter[]{filter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long materialId = row.getLong("material");
                if (materialId == 0) {
                    continue;
                }
                CostUpdateMaterialDTO mat = new CostUpdateMaterialDTO();
                mat.setMaterialId(materialId);
                long auxpty = row.getLong("auxpty");
                if (auxpty != 0) {
                    mat.setAuxPropId(auxpty);
                }
                updateMaterials.add(mat);
            }
        }

        List<CostUpdateBillInfo> billInfos = new ArrayList<CostUpdateBillInfo>();
        // With nothing to bill, an empty list is returned and no cost update service is created.
        if (updateMaterials.isEmpty()) {
            LOG.info("createCostUpdateBills costTypeId={}，无需生成更新申请单的物料", costTypeId);
            return billInfos;
        }
        LOG.info("createCostUpdateBills costTypeId={}，待生成更新申请单物料数={}", costTypeId, updateMaterials.size());

        // 按批次调用 createCostUpdateBill，每批最多50条
        CostUpdateServiceImpl costUpdateService = new CostUpdateServiceImpl();
        for (int i = 0; i < updateMaterials.size(); i += BATCH_SIZE) {
            int end = Math.min(i + BATCH_SIZE, updateMaterials.size());
            // Batches here are subList views of updateMaterials, not copies. With 75 rows, batch 1
            // holds rows 0 to 49 and batch 2 holds rows 50 to 74.
            List<CostUpdateMaterialDTO> batch = updateMaterials.subList(i, end);
            int batchNo = i / BATCH_SIZE + 1;

            CostUpdateBillRequest request = new CostUpdateBillRequest();
            request.setCostTypeId(costTypeId);
            request.setMaterials(batch);

            CustomApiResult<CostUpdateBillDTO> result = costUpdateService.createCostUpdateBill(request);
            // On success, the returned bill number and count are kept, defaulting to an empty
            // number and the batch size when no data comes back. On failure, the service message
            // is kept. Either way the loop moves on to the next batch.
            if (result.getErrorCode() == null) {
                String billNo = result.getData() != null ? result.getData().getBillNo() : "";
                int matCount = result.getData() != null ? result.getData().getMaterialCount() : batch.size();
                LOG.info("createCostUpdateBills costTypeId={}，批次 {} 成功，单号={}", costTypeId, batchNo, billNo);
                billInfos.add(new CostUpdateBillInfo(billNo, matCount, true, null));
            } else {
                LOG.warn("createCostUpdateBills costTypeId={}，批次 {} 失败，errCode={}，errMsg={}",
                        costTypeId, batchNo, result.getErrorCode(), result.getMessage());
                billInfos.add(new CostUpdateBillInfo(null, batch.size(), false, result.getMessage()));
            }
        }
        return billInfos;
    }
}
