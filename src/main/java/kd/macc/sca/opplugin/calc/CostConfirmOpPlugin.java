/*
 * Confirms cost confirmation bills inside the operation transaction. After the period validator
 * passes, endOperationTransaction creates finish-settlement difference bills and sets status "B"
 * on the bills, their change records, cost objects, object-to-account links and source calculation
 * results. Bills whose source calculation result has a process-costing entry are handed to the
 * process-calculation factory. The others go through FinishDiffBillBuilder and Diff2CostAdjust and
 * are saved. A private routine, mainJoinShare, re-splits the difference on each joint-product row
 * of calculation results across main and joint products by finished quantity times weight, then
 * resets the cumulative difference rows from the split totals.
 */
package kd.macc.sca.opplugin.calc;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.Diff2CostAdjust;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;
import kd.macc.sca.mservice.costcalc.action.ProcessCalcDataInputFactory;

/**
* 成本确认单确认操作服务插件
* 1.回写成本核算结果状态为已确认
* 2.生成完工结算差异单，并保存
*/
public class CostConfirmOpPlugin extends AbstractOperationServicePlugIn{
    private static final Log logger = LogFactory.getLog(CostConfirmOpPlugin.class);
    /**
     * Helpers are built lazily by their getters and kept for the life of this plugin instance, so
     * one operation reuses the same objects.
     */
    private FinishDiffBillBuilder finishDiffBillBuilder;
    private CostConfirm_Object costObjectHelper;
    private CostConfirm_ChangeRecord changeRecordHelper;
    private CostConfirm_Object2Account object2AcountHelper;
    private Diff2CostAdjust diff2CostAdjust;

    /**
     * The builder is also asked for its select fields in onPreparePropertys, so it exists before
     * the transaction phase.
     */
    private FinishDiffBillBuilder getFinishDiffBillBuilder() {
        if (finishDiffBillBuilder == null) {
            finishDiffBillBuilder = new FinishDiffBillBuilder();
        }
        return finishDiffBillBuilder;
    }

    public CostConfirm_Object getCostObjectHelper() {
        if (costObjectHelper == null) {
            this.costObjectHelper = new CostConfirm_Object();
        }
        return costObjectHelper;
    }

    public CostConfirm_ChangeRecord getChangeRecordHelper() {
        if (changeRecordHelper == null) {
            this.changeRecordHelper = new CostConfirm_ChangeRecord();
        }
        return changeRecordHelper;
    }

    public CostConfirm_Object2Account getObject2AcountHelper() {
        if (object2AcountHelper == null) {
            object2AcountHelper = new CostConfirm_Object2Account();
        }
        return object2AcountHelper;
    }

    public Diff2CostAdjust getDiff2CostAdjust() {
        if (diff2CostAdjust == null) {
            diff2CostAdjust = new Diff2CostAdjust();
        }
        return diff2CostAdjust;
    }

    /**
     * Fields not listed here are not loaded on the data entities, so endOperationTransaction and
     * the builder could not read them. The builder's own fields are appended so that the bills it
     * builds from these entities have the data they need.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("costobject");
        fieldKeys.add("srcbill");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        fieldKeys.add("diff");
        fieldKeys.add("currency");
        fieldKeys.addAll(getFinishDiffBillBuilder().getCostConfirmSelectFields());
    }

    /**
     * The start message is logged here because validators are added before the operation runs.
     * onReturnOperation logs the matching end message.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        logger.info("成本确认单确认操作：开始");
        e.getValidators().add(new CostConfirmPeriodValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Source calculation-result ids go into a list, in bill order. Cost object ids go into a
        // set, so duplicates collapse before the main/joint/side lookup.
        List<Object> calcResultIds = new ArrayList<>(10);
        Set<Long> costObjectIds = new HashSet<>(32);
        for (DynamicObject costConfirm : e.getDataEntities()) {
            calcResultIds.add(costConfirm.get("srcbill"));
            costObjectIds.add(costConfirm.getLong("costobject.id"));
        }
        // Org and cost account are read from the first bill only. The whole batch is therefore
        // treated as one org and one cost account, and at least one data entity must be present.
        DynamicObject costConfirm = e.getDataEntities()[0];
        long orgId = costConfirm.getLong("org.id");
        long costAccountId = costConfirm.getLong("costaccount.id");
        // 查询主联副产品的成本对象ID
        Map<Long, List<Long>> mainjoinSideCbIds = ScaCalcHelper.getMainJoinSideCostObjectIds(orgId,
                costAccountId, costObjectIds);
        //生成完工结算差异单据
        genFinishDiffBill(e);
        // Change records, the bills, cost objects and object-to-account links all move to status
        // "B". The main/joint/side id map lets the helpers cover related cost objects as well as
        // the selected ones.
        getChangeRecordHelper().updateStatus(e.getDataEntities(), mainjoinSideCbIds, "B");
        //成本确认单的状态转为已确认
        updateBizStatus(e.getDataEntities());
        // The last argument is passed as null to both status helpers.
        getCostObjectHelper().updateStatus(e.getDataEntities(), mainjoinSideCbIds, "B", null);
        getObject2AcountHelper().updateStatus(e.getDataEntities(), mainjoinSideCbIds, "B", null);
        //成本核算单的状态更新成已确认
        CalcResultHelper.updateBizStatus(calcResultIds, "B");
        // The count is the number of data entities in this transaction, not the number of bills
        // whose status changed.
        logger.info(String.format("确认成功 %s 张", e.getDataEntities().length));
    }

    private void genFinishDiffBill(EndOperationTransactionArgs e) {
        // Calculation-result ids come from each bill's srcbill. The map is keyed by cost object
        // id, so if two bills share a cost object only the later one is kept and gets a difference
        // bill.
        List<Long> calcResultIds = new ArrayList<>(10);
        Map<Long, DynamicObject> cbConstConfirmMap = new HashMap<>(10);
        for (DynamicObject costConfirm : e.getDataEntities()) {
            calcResultIds.add(costConfirm.getLong("srcbill"));
            cbConstConfirmMap.put(costConfirm.getLong("costobject.id"), costConfirm);
        }

        // Only calculation results that have a process entry with pcdatatype "5" match. Their cost
        // objects mark the bills that use the process-costing route.
        QFilter filter = new QFilter("id", "in", calcResultIds);
        filter.and("processentry.pcdatatype", "=", "5");

        // The query returns one row per matching entry, so distinct() collapses repeated cost
        // objects before the ids are collected into a set.
        DataSet resultDs = QueryServiceHelper.queryDataSet("cbResult", "sca_calcresult", "costobject", filter.toArray(), null);
        resultDs = resultDs.distinct();
        Set<Long> pcCostobjectIds = ScaCalcHelper.getLongIdSetFromDs(resultDs, "costobject", false);

        List<DynamicObject> pbCostConfirmDyns = new ArrayList<>(10);
        List<DynamicObject> pcCostConfirmDyns = new ArrayList<>(10);
        // Each bill goes to exactly one of the two lists, depending on whether its cost object was
        // found among the process-costing results.
        for (Map.Entry<Long, DynamicObject> entry : cbConstConfirmMap.entrySet()) {
            if (!pcCostobjectIds.contains(entry.getKey())) {
                pbCostConfirmDyns.add(entry.getValue());
            }
            else {
                pcCostConfirmDyns.add(entry.getValue());
            }
        }
        // 非工序成本法的成本确认单生成完工结算差异单
        if (!pbCostConfirmDyns.isEmpty()) {
            // The builder may return an empty list, for example when no bill yields a difference.
            // In that case nothing is adjusted or saved.
            List<DynamicObject> finishDiffBillObjs = getFinishDiffBillBuilder().build(pbCostConfirmDyns.toArray(new DynamicObject[0]));
            if (!finishDiffBillObjs.isEmpty()) {
                // Diff2CostAdjust converts the built difference bills with flag "Y". It may return
                // null or an empty array, which is logged as no bill created.
                DynamicObject[] bills = getDiff2CostAdjust().calCostBillService(
                        finishDiffBillObjs.toArray(new DynamicObject[0]), "Y");
                if (bills != null && bills.length > 0) {
                    // The entity type is taken from the first returned bill, so every returned
                    // bill is expected to share that type.
                    SaveServiceHelper.save(bills[0].getDataEntityType(), bills);
                    logger.info(String.format("共确认%s张成本确认单，创建%s张完工结算差异单并保存成功", e.getDataEntities().length,
                            bills.length));
                }
                else {
                    logger.info(String.format("共确认%s张成本确认单，未创建完工结算差异单", e.getDataEntities().length));
                }
            }
        }

        // 工序成本法的成本确认单
        if (!pcCostConfirmDyns.isEmpty()) {
            // Process-costing bills skip the builder and adjuster here. The factory receives the
            // raw bill list.
            ProcessCalcDataInputFactory.costConfirmGenFinishDiff(pcCostConfirmDyns);
        }

    }

    /**
     * Splits the finish-settlement difference of joint-product rows in the listed calculation
     * results across main and joint products. The input map is keyed by cost object id, then by
     * the related cost object id with its product info. Results with no entry in the map, or whose
     * info holds no joint product, are left unchanged. All loaded results are saved at the end.
     */
    private void mainJoinShare(List<Object> calcResultIds, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo) {
        DynamicObject[] calcResults = BusinessDataServiceHelper.load("sca_calcresult",
                "id,costobject.id,org.id,costaccount.id,costcenter.id,currency.amtprecision,entryentity.caltype,entryentity.obj,entryentity.producttype,entryentity.resource,entryentity.costlevel,entryentity.calcbasis," +
                        "entryentity.element,entryentity.subelement,entryentity.material,entryentity.auxpty,entryentity.matversion,entryentity.datatype,entryentity.difftype,entryentity.keycol,entryentity.keycolid,entryentity.diff,entryentity.diffqty",
                new QFilter[]{new QFilter("id", "in", calcResultIds)});
        // The load may return nothing. The loop is then skipped and only the final save runs.
        if (!CadEmptyUtils.isEmpty(calcResults)) {
            for (DynamicObject calcResult : calcResults) {
                long costObjectId = calcResult.getLong("costobject.id");
                Map<Long, CalcResultObjectInfo> objectInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
                // ShareHelper decides from the product info whether this cost object has joint
                // products. Without them there is nothing to split.
                if (objectInfoMap == null || !ShareHelper.existsJoinPro(objectInfoMap)) {
                    continue;
                }

                long orgId = calcResult.getLong("org.id");
                long costAccountId = calcResult.getLong("costaccount.id");
                long costCenterId = calcResult.getLong("costcenter.id");
                int amtPrecision = calcResult.getInt("currency.amtprecision");
                DynamicObjectCollection entryEntitys = calcResult.getDynamicObjectCollection("entryentity");
                // 累计完工差异行（caltype 5）
                Map<MatFinalGroupKey, DynamicObject> sumMap = Maps.newHashMapWithExpectedSize(16);
                // 本期完工、累计完工行（caltype 3、4）
                Map<MatFinalGroupKey, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(entryEntitys.size());
                // Each entry row is indexed by its full dimension key. When two rows share a key,
                // the later row replaces the earlier in either map.
                for (DynamicObject entryEntity : entryEntitys) {
                    String calType = entryEntity.getString("caltype");
                    MatFinalGroupKey key = new MatFinalGroupKey(orgId,
                            costAccountId,
                            costCenterId,
                            costObjectId,
                            entryEntity.getLong("obj.id"),
                            entryEntity.getString("producttype"),
                            entryEntity.getLong("resource.id"),
                            entryEntity.getString("costlevel"),
                            entryEntity.getString("calcbasis"),
                            entryEntity.getLong("element.id"),
                            entryEntity.getLong("subelement.id"),
                            entryEntity.getLong("material.id"),
                            entryEntity.getLong("auxpty.id"),
                            entryEntity.getLong("matversion.id"),
                            entryEntity.getString("datatype"),
                            entryEntity.getString("difftype"),
                            entryEntity.getString("keycol"),
                            entryEntity.getLong("keycolid.id"));

                    // Caltype "3" and "4" rows receive the split amounts. Caltype "5" rows are
                    // only overwritten afterwards with per-cost-object totals. Other caltypes are
                    // ignored.
                    if ("3".equals(calType) || "4".equals(calType)) {
                        groupMap.put(key, entryEntity);
                    }

                    if ("5".equals(calType)) {
                        sumMap.put(key, entryEntity);
                    }
                }

                // Holds, per cost object, the amounts allocated on datatype "2" rows. It is
                // rebuilt for each calculation result.
                Map<Long, BigDecimal> costobjectTotalMap = Maps.newHashMapWithExpectedSize(10);

                // The keys are copied before the loop because the loop may add new joint rows to
                // groupMap. Iterating the map itself while putting into it would fail, and the new
                // rows must not be split again.
                List<MatFinalGroupKey> groupKeys = new ArrayList<>(groupMap.keySet());

                // 本期完工成本明细中分配差异金额
                for (MatFinalGroupKey key : groupKeys) {
                    DynamicObject entryEntity = groupMap.get(key);

                    String productType = key.getProductType();
                    // Splitting runs only for product type "C" rows, and only when the helper
                    // check with "A" passes and either the difference quantity or the amount is
                    // non-zero.
                    BigDecimal diffQty = entryEntity.getBigDecimal("diffqty");
                    BigDecimal diffAmt = entryEntity.getBigDecimal("diff");

                    // 存在联产品完工，按完工数量*权重比例分摊
                    if ("C".equals(productType)
                            && ScaCalcHelper.isContainsProductFacted(objectInfoMap, "A")
                            && (BigDecimal.ZERO.compareTo(diffQty) != 0 || BigDecimal.ZERO.compareTo(diffAmt) != 0)) {
                        logger.info("成本核算对象:{}存在联产品完工需要按权重分摊完工结算差异");
                        // 计算分摊比例
                        Map<Long, CalcResultObjectInfo> objInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);

                        // region 计算分摊系数
                        BigDecimal totalRatio = BigDecimal.ZERO;
                        // maxRatio holds the largest absolute finRatio seen. It is a fallback
                        // divisor when positive and negative products cancel out to a zero total.
                        BigDecimal maxRatio = null;
                        boolean isAllFinQtyZero = true;
                        // Products of type "B" and products with zero finished quantity are left
                        // out of the total. Example: quantity 100 with weight 1 and quantity 50
                        // with weight 2 give 100 + 100 = 200.
                        for (Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objInfoMap.entrySet()) {
                            CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
                            if ("B".equals(objectInfo.getProductType())) {
                                continue;
                            }
                            BigDecimal finQty = objectInfo.getFinishQty();
                            if (BigDecimal.ZERO.compareTo(finQty) == 0) {
                                continue;
                            }
                            isAllFinQtyZero = false;
                            BigDecimal weight = objectInfo.getWeight();
                            BigDecimal finRatio = finQty.multiply(weight);
                            totalRatio = totalRatio.add(finRatio);
                            // Only a strictly larger absolute ratio replaces maxRatio. On equal
                            // values the first one found is kept.
                            if (maxRatio != null && maxRatio.compareTo(finRatio.abs()) >= 0) {
                                continue;
                            }
                            maxRatio = finRatio.abs();
                        }
                        // Example: finRatio values 30 and -30 sum to 0. The total becomes 30, so
                        // the shares are 1 and -1.
                        if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && maxRatio != null) {
                            totalRatio = maxRatio;
                        }
                        // This check can be true only when every product with a finished quantity
                        // has a zero weight, because maxRatio is then zero. That case cannot be
                        // split and stops the whole operation with a business exception.
                        if (totalRatio.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
                            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
                                    "cad_costobject", "costcenter,name");
                            DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),
                                    "cad_subelement", "name");
                            String errStr = String.format(ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【%2$s】，子要素【%3$s】。",
                                    "CostConfirmOpPlugin_0", "macc-sca-form"),
                                    costObjectDyo != null ? costObjectDyo.getString("name") : "",
                                    subElementDyo != null ? subElementDyo.getString("name") : "");
                            logger.info(errStr);
                            throw new KDBizException(errStr);
                        }
                        // endregion 计算分摊系数

                        // region 分配
                        BigDecimal diffFinQty = diffQty;
                        // The remainders start at the full difference. Each allocation is
                        // subtracted from them, so rounding leftovers can be put on one row at the
                        // end.
                        BigDecimal diffFinAmt = diffAmt;
                        // allocMaxRow tracks the row given the largest amount among products with
                        // non-zero quantity. Ties keep the row met first.
                        DynamicObject allocMaxRow = null;
                        boolean isContainMainFact = false;
                        boolean isContainJoinFact = false;
                        // The second pass walks the same map and recomputes each share, so the
                        // shares match the total built in the first pass.
                        for (Map.Entry<Long, CalcResultObjectInfo> entry : objInfoMap.entrySet()) {
                            CalcResultObjectInfo objectInfo = entry.getValue();
                            if ("B".equals(objectInfo.getProductType())) {
                                continue;
                            }
                            BigDecimal qty = objectInfo.getFinishQty();
                            BigDecimal weight = objectInfo.getWeight();
                            BigDecimal finRatio = qty.multiply(weight);
                            BigDecimal ratio = BigDecimal.ZERO;
                            if (totalRatio.compareTo(BigDecimal.ZERO) != 0) {
                                // Shares are kept to 10 decimals. If the total is zero, for
                                // example when every finished quantity is zero, each share stays
                                // zero and the whole difference is left as remainder.
                                ratio = finRatio.divide(totalRatio, 10, RoundingMode.HALF_UP);
                            }
                            // Example: shares 0.5 and 0.5 of amount 10.01 at precision 2 each
                            // round half-up to 5.01. The remainder ends at -0.01, which is added
                            // to the largest row, leaving 5.00 there.
                            BigDecimal allocAmt = ratio.multiply(diffAmt).setScale(amtPrecision, RoundingMode.HALF_UP);
                            BigDecimal allocQty = ratio.multiply(diffQty).setScale(10, RoundingMode.HALF_UP);
                            // 剩余未分配的差异
                            diffFinQty = diffFinQty.subtract(allocQty);
                            diffFinAmt = diffFinAmt.subtract(allocAmt);
                            // A type "C" share is written back onto the row being processed. Every
                            // other share is written onto that product's own row, matched by the
                            // same key with obj and product type swapped.
                            if ("C".equals(objectInfo.getProductType())) {
                                if ("2".equals(key.getDataType())) {
                                    // 按成本对象累加分配金额
                                    addTotalMoney(costobjectTotalMap, objectInfo.getCostObjectId(), allocAmt);
                                }
                                // If more than one type "C" product is present, each writes onto
                                // the same row in turn and the last value stays.
                                entryEntity.set("diff", allocAmt);
                                entryEntity.set("diffqty", allocQty);
                                if (qty.compareTo(BigDecimal.ZERO) != 0 && (allocMaxRow == null ||
                                        allocMaxRow.getBigDecimal("diff").compareTo(allocAmt) < 0)) {
                                    allocMaxRow = entryEntity;
                                }
                                isContainMainFact = true;
                                continue;
                            }
                            // 回写联产品完工结算差异
                            String belongProductType = objectInfo.getProductType();
                            // 联产品成本对象
                            long joinCostObjectId = objectInfo.getCostObjectId();

                            // Every field except obj and product type is copied from the current
                            // key, so the joint row matches on all other dimensions.
                            MatFinalGroupKey joinKey = new MatFinalGroupKey(key.getOrgId(), key.getCostAccountId(),
                                    key.getCostCenterid(),
                                    key.getCostObjectId(),
                                    joinCostObjectId,
                                    belongProductType,
                                    key.getResourceId(),
                                    key.getCostLevel(),
                                    key.getCalcBasis(),
                                    key.getElementId(),
                                    key.getSubelementId(),
                                    key.getMaterialId(),
                                    key.getAuxptyId(),
                                    key.getMatVersionId(),
                                    key.getDataType(),
                                    key.getDiffType(),
                                    key.getKeycol(),
                                    key.getKeycolId());
                            // A missing joint row is created and registered in groupMap. Later
                            // keys that resolve to the same joint product then update this row
                            // rather than add another.
                            DynamicObject joinRow = groupMap.get(joinKey);
                            if (joinRow == null) {
                                logger.info("联产品key:{},未找到联产品行!", joinKey);
                                // The new row copies caltype and every dimension from the source
                                // row. Its amount and quantity are set just below.
                                joinRow = entryEntitys.addNew();
                                groupMap.put(joinKey, joinRow);
                                joinRow.set("caltype", entryEntity.get("caltype"));
                                joinRow.set("obj_id", joinCostObjectId);
                                joinRow.set("producttype", belongProductType);
                                joinRow.set("resource", entryEntity.get("resource"));
                                joinRow.set("costlevel", entryEntity.get("costlevel"));
                                joinRow.set("calcbasis", entryEntity.get("calcbasis"));
                                joinRow.set("element", entryEntity.get("element"));
                                joinRow.set("subelement", entryEntity.get("subelement"));
                                joinRow.set("material", entryEntity.get("material"));
                                joinRow.set("auxpty", entryEntity.get("auxpty"));
                                joinRow.set("matversion", entryEntity.get("matversion"));
                                joinRow.set("datatype", entryEntity.get("datatype"));
                                joinRow.set("difftype", entryEntity.get("difftype"));
                                joinRow.set("keycol", entryEntity.get("keycol"));
                                joinRow.set("keycolid", entryEntity.get("keycolid"));
                            }

                            // Only datatype "2" allocations count toward the per-cost-object
                            // totals used for the cumulative rows.
                            if ("2".equals(key.getDataType())) {
                                // 按成本对象累加分配金额
                                addTotalMoney(costobjectTotalMap, objectInfo.getCostObjectId(), allocAmt);
                            }
                            joinRow.set("diff", allocAmt);
                            joinRow.set("diffqty", allocQty);
                            // The largest-row test mirrors the main-product branch, so main and
                            // joint rows compete for the rounding leftover on equal terms.
                            if (qty.compareTo(BigDecimal.ZERO) != 0 && (allocMaxRow == null ||
                                    allocMaxRow.getBigDecimal("diff").compareTo(allocAmt) < 0)) {
                                allocMaxRow = joinRow;
                            }
                            isContainJoinFact = true;
                        }
                        // 尾差计入分配金额最大的行
                        if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                            // The quantity leftover is applied only when some product had a
                            // non-zero finished quantity. Otherwise it stays undistributed.
                            allocMaxRow.set("diffqty", allocMaxRow.getBigDecimal("diffqty").add(diffFinQty));
                        }
                        // The amount leftover is added to the cost-object totals under the source
                        // row's obj id, and to the row given the largest amount.
                        if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                            if ("2".equals(key.getDataType())) {
                                addTotalMoney(costobjectTotalMap, entryEntity.getLong("obj.id"), diffFinAmt);
                            }
                            allocMaxRow.set("diff", allocMaxRow.getBigDecimal("diff").add(diffFinAmt));
                        }
                        // When the whole difference went to joint products, the source row is
                        // cleared so the amount is not counted twice.
                        if (!isContainMainFact && isContainJoinFact) {
                            entryEntity.set("diff", BigDecimal.ZERO);
                            entryEntity.set("diffqty", BigDecimal.ZERO);
                        }
                    }
                }

                // 累计完工差异行取所属成本对象的分配金额合计
                for (Map.Entry<MatFinalGroupKey, DynamicObject> matFinalGroupEntry : sumMap.entrySet()) {
                    // Each cumulative (caltype "5") row is overwritten, not added to. Rows of
                    // product type "B" keep their existing difference.
                    MatFinalGroupKey key = matFinalGroupEntry.getKey();
                    DynamicObject value = matFinalGroupEntry.getValue();

                    final String productType = key.getProductType();
                    if ("B".equals(productType)) {
                        continue;
                    }
                    // A cost object that received no datatype "2" allocation gets zero.
                    BigDecimal totalAmt = costobjectTotalMap.get(key.getBelongCostObjectId());
                    if (totalAmt == null) {
                        totalAmt = BigDecimal.ZERO;
                    }
                    value.set("diff", totalAmt);
                }
            }
        }
        // 保存分摊后的核算结果
        SaveServiceHelper.save(calcResults);

    }

    // 按成本对象累加分配金额
    private void addTotalMoney(Map<Long, BigDecimal> costobjectTotalMap, Long costobjectId, BigDecimal allocAmt) {
        // A missing key starts from zero, so the first call for a cost object stores the amount
        // itself.
        BigDecimal totalAmt = BigDecimal.ZERO;
        if (costobjectTotalMap.containsKey(costobjectId)) {
            totalAmt = costobjectTotalMap.get(costobjectId);
        }
        totalAmt = totalAmt.add(allocAmt);
        costobjectTotalMap.put(costobjectId, totalAmt);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Pairs with the start message logged in onAddValidators.
        logger.info("成本确认单确认操作：结束");
    }

    /**
     * 成本确认单状态更新
     *
     * @description 成本确认单更新状态为已确认
     */
    private void updateBizStatus(DynamicObject[] costConfirms) {
        // Status "B" is set in memory and then saved explicitly, because this runs after the
        // operation's own save inside the transaction.
        for (DynamicObject costConfirm : costConfirms) {
            costConfirm.set("bizstatus", "B");
        }
        // The save covers every bill passed in, including bills already at "B".
        SaveServiceHelper.save(costConfirms);
        logger.info(String.format("共更新 %s 张成本确认单的确认状态", costConfirms.length));
    }

}
