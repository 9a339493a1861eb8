/*
 * Given a batch of cost confirmation bills, finds the finish-diff bills and cost adjustment bills
 * linked to them, loads them, and records id links in both directions. search clears earlier
 * results and groups the confirmations by five header values. It widens each cost object to its
 * main/side-product cost objects and gets finish-diff ids from two queries via loadFinishDiffBill.
 * It then ties each finish-diff bill to one confirmation and collects adjustment ids both from the
 * finish-diff entries and from a query in searchCostAdjustByFinishDiffIds. All results live in
 * instance maps that the getters return directly, so they are valid only after search and are
 * replaced by the next call.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

public class FinishDiffBillSearcher {
    private final static Log logger = LogFactory.getLog(FinishDiffBillSearcher.class);
    /**
     * Built lazily by the getters below and reused across searches; bills loaded with these types
     * carry only the listed fields.
     */
    private MainEntityType subFinishDiffBillType;
    private MainEntityType subCostAdjustType;

    /**
     * Input confirmations by primary key; the fallback match and the source-id check in search
     * both read this map.
     */
    private Map<Long, DynamicObject> costConfirms = new HashMap<>();
    private Map<Long, DynamicObject> finishDiffBills = new HashMap<>();
    private Map<Long, DynamicObject> costAdjusts = new HashMap<>();

    /**
     * Confirmation id to the finish-diff ids attached to it; filled only for finish-diff bills
     * that resolved to a confirmation.
     */
    private Map<Long, Set<Long>> costConfirm2FinishDiff = new HashMap<>();
    /**
     * Each finish-diff id maps to exactly one confirmation id, either its own source id or the
     * fallback match.
     */
    private Map<Long, Long> finishDiff2CostConfim = new HashMap<>();
    /**
     * Finish-diff id to adjustment ids, merged from entry references and from the adjustment
     * query.
     */
    private Map<Long, Set<Long>> finishDiff2CostAdjust = new HashMap<>();
    /**
     * Reverse of the map above; its key set is what gets loaded into costAdjusts.
     */
    private Map<Long, Set<Long>> costAdjust2FinishDiffs = new HashMap<>();

    /**
     * Lazily builds a restricted view of sca_finishdiffbill with only the listed fields; later
     * calls reuse the cached type.
     */
    public MainEntityType getSubFinishDiffBillType() {
        if (subFinishDiffBillType == null) {
            List<String> selectKeys = new ArrayList<>(8);
            selectKeys.add("id");
            selectKeys.add("billno");
            selectKeys.add("org");
            selectKeys.add("costaccount");
            selectKeys.add("period");
            selectKeys.add("costcenter");
            selectKeys.add("costobject");
            selectKeys.add("sourcebill");
            selectKeys.add("vouchernum");
            selectKeys.add("adjustbill");

            subFinishDiffBillType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("sca_finishdiffbill", selectKeys);
        }

        return subFinishDiffBillType;
    }

    /**
     * Same lazy pattern for cal_stdcostdiffbill, limited to id, number, status and voucher fields.
     */
    public MainEntityType getSubCostAdjustType() {
        if (subCostAdjustType == null) {
            List<String> selectKeys = new ArrayList<>(8);
            selectKeys.add("id");
            selectKeys.add("billno");
            selectKeys.add("billstatus");
            selectKeys.add("isvoucher");
            selectKeys.add("vouchernum");

            subCostAdjustType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_stdcostdiffbill", selectKeys);
        }

        return subCostAdjustType;
    }

    /**
     * Empties every result map; search calls it first, so results never mix across batches.
     */
    public void clear(){
        costConfirms.clear();
        finishDiffBills.clear();
        costAdjusts.clear();

        costConfirm2FinishDiff.clear();
        finishDiff2CostConfim.clear();
        finishDiff2CostAdjust.clear();
        costAdjust2FinishDiffs.clear();
    }

    /**
     * 根据成本确认单上的完工结算差异单关联，反向读取要关联的完工结算差异单
     * 再根据完工结算差异单的成本调整单分录，找到成本调整单
     * @param dataEntities 成本确认单集合
     */
    public void search(DynamicObject[] dataEntities) {
        // dataEntities must be non-empty, because the first element is indexed below.
        clear();

        // Confirmations sharing org, cost account, period, cost center and cost object land in one
        // list in input order; the fallback match later takes the first of that list.
        Map<CostConfirm_HeaderKey, List<DynamicObject>> groupByCostObjects = new HashMap<>(dataEntities.length);
        Set<Long> costObjectIds = new HashSet<>(16);
        for (DynamicObject costConfirm : dataEntities) {
            // The primary key is cast to Long, so confirmation keys must be Long values.
            costConfirms.put((Long) costConfirm.getPkValue(), costConfirm);

            CostConfirm_HeaderKey key = new CostConfirm_HeaderKey(
                    costConfirm.getLong("org.id"),
                    costConfirm.getLong("costaccount.id"),
                    costConfirm.getLong("period.id"),
                    costConfirm.getLong("costcenter.id"),
                    costConfirm.getLong("costobject.id"));

            List<DynamicObject> list = groupByCostObjects.computeIfAbsent(key, s -> new ArrayList<>(1));
            list.add(costConfirm);

            costObjectIds.add(costConfirm.getLong("costobject.id"));
        }

        // The main/side lookup uses the first confirmation's org and cost account for every cost
        // object in the batch.
        DynamicObject costConfirm = dataEntities[0];
        long orgId = costConfirm.getLong("org.id");
        long costAccountId = costConfirm.getLong("costaccount.id");
        costConfirm.getLong("period.id");
        Map<Long, List<Long>> mainjoinSideCbIds = ScaCalcHelper.getMainJoinSideCostObjectIds(orgId, costAccountId, costObjectIds);

        DynamicObject[] finishDiffObjs = loadFinishDiffBill(dataEntities, mainjoinSideCbIds);
        if (finishDiffObjs.length == 0) {
            logger.info("没有取到符合条件的完工结算差异单");

            return;
        }

        int nullAdjustCount = 0;
        for (DynamicObject finishdiffBill : finishDiffObjs) {

            Long finishdiffBillId = (Long) finishdiffBill.getLong("id");
            finishDiffBills.put(finishdiffBillId, finishdiffBill);

            Long srcCostConfirmId = finishdiffBill.getLong("sourcebill");

            // Long.compare(0, id) == 0 means the source id is zero, so a zero, missing or foreign
            // source id all trigger the dimension fallback.
            if (srcCostConfirmId == null || 0 == Long.compare(0, srcCostConfirmId)
                    || !costConfirms.containsKey(srcCostConfirmId)) {
                // 根据源单内码字段值没有找到源头成本确认单，根据主单上的维度字段查找，同维度的成本确认单取第一单，并打印告警
                CostConfirm_HeaderKey key = new CostConfirm_HeaderKey(
                        finishdiffBill.getLong("org.id"),
                        finishdiffBill.getLong("costaccount.id"),
                        finishdiffBill.getLong("period.id"),
                        finishdiffBill.getLong("costcenter.id"),
                        finishdiffBill.getLong("costobject.id"));

                // With no confirmation sharing the bill's five dimensions, the bill stays in
                // finishDiffBills but gets no confirmation link, and its entries are never scanned
                // for adjustments.
                List<DynamicObject> srcCostConfirms = groupByCostObjects.get(key);
                if(srcCostConfirms == null || srcCostConfirms.isEmpty()){
                    continue;
                }

                String billno  = finishdiffBill.getString("billno");
                logger.warn(String.format("完工结算差异单【%s】根据源单内码字段值(%s)没有找到源头成本确认单，" +
                        "自动根据账簿+期间+成本核算对象组合匹配了一张成本确认单", billno, srcCostConfirmId));

                srcCostConfirmId = (Long) srcCostConfirms.get(0).getPkValue();
            }

            // At this point srcCostConfirmId is either the bill's own valid source id or the first
            // confirmation of the matching group.
            finishDiff2CostConfim.put(finishdiffBillId, srcCostConfirmId);

            Set<Long> finishDiffIdSet = costConfirm2FinishDiff.computeIfAbsent(srcCostConfirmId, s -> new HashSet<>(1));
            finishDiffIdSet.add(finishdiffBillId);

            // 完工结算差异单分录 - 成本调整单信息
            DynamicObjectCollection rows = finishdiffBill.getDynamicObjectCollection("entryentity");

            // Each entry may reference one adjustment bill; entries without one are only counted
            // for the warning below.
            for(DynamicObject row : rows){

                Long adjustBillId = row.getLong("adjustbill");
                if (adjustBillId == null || 0 == Long.compare(0, adjustBillId)) {
                    // 分录没有关联成本调整单
                    nullAdjustCount++;
                    continue;
                }

                // 成本调整单 <-> 完工结算差异单
                Set<Long> srcFinishDiffIdSet = costAdjust2FinishDiffs.computeIfAbsent(adjustBillId, s -> new HashSet<>(1));
                srcFinishDiffIdSet.add(finishdiffBillId);

                // 完工结算差异单 -> 成本调整单
                Set<Long> costAdjustIdSet = finishDiff2CostAdjust.computeIfAbsent(finishdiffBillId, s -> new HashSet<>(10));
                costAdjustIdSet.add(adjustBillId);
            }
        }

        if (nullAdjustCount > 0) {
            logger.warn(String.format("传入%s张成本确认单，共读取了%s张完工结算差异单，其中%s行没有记录关联的成本调整单内码",
                    costConfirms.size(), finishDiffBills.size(), nullAdjustCount));
        }

        // Adds links the entries did not record by searching adjustment entries whose source id is
        // one of these finish-diff bills; it must run before the load below so those adjustments
        // are loaded too.
        searchCostAdjustByFinishDiffIds(finishDiffObjs);

        if (!costAdjust2FinishDiffs.isEmpty()) {
            // Loads every adjustment id gathered from both sources; ids that do not load stay in
            // the link maps but are absent from costAdjusts, which the closing log shows as a
            // smaller loaded count.
            DynamicObject[] costAdjustObjs = BusinessDataServiceHelper.load(costAdjust2FinishDiffs.keySet().toArray(), getSubCostAdjustType());
            for (DynamicObject costAdjustObj : costAdjustObjs) {
                costAdjusts.put((Long) costAdjustObj.getPkValue(), costAdjustObj);
            }
        }

        logger.info(String.format("传入%s张成本确认单，共读取了%s张完工结算差异单，匹配上了%s张。共读取了%s张成本调整单，匹配上了%s张",
                costConfirms.size(), finishDiffBills.size(), finishDiff2CostConfim.size(), costAdjusts.size(), costAdjust2FinishDiffs.size()));
    }

    public Map<Long, DynamicObject> getCostConfirms() {
        return costConfirms;
    }

    public Map<Long, DynamicObject> getFinishDiffBills() {
        return finishDiffBills;
    }

    public Map<Long, DynamicObject> getCostAdjusts() {
        return costAdjusts;
    }

    public Map<Long, Set<Long>> getCostConfirm2FinishDiff() {
        return costConfirm2FinishDiff;
    }

    public Map<Long, Long> getFinishDiff2CostConfim() {
        return finishDiff2CostConfim;
    }

    public Map<Long, Set<Long>> getFinishDiff2CostAdjust() {
        return finishDiff2CostAdjust;
    }

    /**
     * Flattens each id set to one element picked by set iteration order, so the chosen finish-diff
     * id is arbitrary when an adjustment has several.
     */
    @Deprecated
    public Map<Long, Long> getCostAdjust2FinishDiff() {
        Map<Long, Long> costAdjust2FinishDiff = new HashMap<>(costAdjust2FinishDiffs.size());
        for(Map.Entry<Long, Set<Long>> entry : costAdjust2FinishDiffs.entrySet()){
            if(!entry.getValue().isEmpty()) {
                costAdjust2FinishDiff.put(entry.getKey(), entry.getValue().iterator().next());
            }
        }

        return costAdjust2FinishDiff;
    }

    public Map<Long, Set<Long>> getCostAdjust2FinishDiffs() {
        return costAdjust2FinishDiffs;
    }

    /**
     * Follows adjustment to finish-diff bills, then finish-diff bill to confirmation; returns an
     * empty set for an unknown adjustment id, and skips finish-diff bills with no confirmation
     * link.
     */
    public Set<Long> getCostConfirmIdByCostAdjustId(Long costAdjustId){
        Set<Long> costConfirmIds = new HashSet<>();
        Set<Long> srcFinishDiffIds = getCostAdjust2FinishDiffs().get(costAdjustId);
        if(srcFinishDiffIds != null){
            for(Long finishDiffId : srcFinishDiffIds){
                Long costConfirmId = getFinishDiff2CostConfim().get(finishDiffId);
                if(costConfirmId != null){
                    costConfirmIds.add(costConfirmId);
                }
            }
        }

        return costConfirmIds;
    }

    /**
     * 1. 根据成本确认单上的账簿、期间、成本核算对象，反查 offsetdiff 为否的完工结算差异单
     * 2. 根据传入的成本确认单，查询关联的完工结算差异单
     * 3. 去重
     * @param costConfirms 待查询的成本确认单
     * @param mainjoinSideCbIds 成本核算对象对应的主副产品成本核算对象
     * @return 所有关联的完工结算差异单
     */
    private DynamicObject[] loadFinishDiffBill(DynamicObject[] costConfirms, Map<Long, List<Long>> mainjoinSideCbIds) {
        // The null/empty guard here does not protect search, which indexes the array before
        // calling this method.
        if(costConfirms == null || costConfirms.length == 0) {
            return new DynamicObject[0];
        }

        Set<Long> costConfirmIds = new HashSet<>(costConfirms.length);
        Set<Long> costAccountIds = new HashSet<>(2);
        Set<Long> periodIds = new HashSet<>(1);
        Set<Long> costObjectIds = new HashSet<>(costConfirms.length);

        for (DynamicObject costConfirm : costConfirms) {

            costConfirmIds.add((Long) costConfirm.getPkValue());

            costAccountIds.add(costConfirm.getLong("costaccount.id"));
            periodIds.add(costConfirm.getLong("period.id"));

            long costObjectId = costConfirm.getLong("costobject.id");
            // A cost object with a main/side entry is replaced by that list, so it is queried
            // itself only if the list includes it.
            if(mainjoinSideCbIds.containsKey(costObjectId)) {
                costObjectIds.addAll(mainjoinSideCbIds.get(costObjectId));
            }
            else {
                costObjectIds.add(costObjectId);
            }
        }

        QFilter costAccountIdQF = new QFilter("costaccount", "in", costAccountIds);
        QFilter periodIdQF = new QFilter("period", "in", periodIds);
        QFilter costObjectIdQF = new QFilter("costobject", "in", costObjectIds);

        // Adds offsetdiff = false onto the cost-object filter, so the dimension query only returns
        // finish-diff bills with that flag off.
        costObjectIdQF.and("offsetdiff", "=", false);

        QFilter[] qf = new QFilter[]{
                costAccountIdQF,
                periodIdQF,
                costObjectIdQF
        };

        // Only used to log the conditions of the first query.
        StringBuilder sbFilters = new StringBuilder();
        for(QFilter filter1 : qf) {
            sbFilters.append("\r\n ").append(filter1.toString());
        }

        Set<Long> finishDiffIds = new HashSet<>();

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".loadFinishDiffBill1",
                "sca_finishdiffbill",
                "id", qf, null)) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                finishDiffIds.add(row.getLong(0));
            }
        }

        logger.info(String.format("使用账簿+期间+成本核算对象读取完工结算差异单，共取出 %s 张单，取数条件：%s",
                finishDiffIds.size(), sbFilters.toString()));

        // The second query catches finish-diff bills whose source is one of the input
        // confirmations but whose dimensions or offsetdiff flag kept them out of the first query.
        QFilter srcIdsFilter = new QFilter("sourcebill", "in", costConfirmIds);

        // 再按源单内码查询关联成本确认单的完工结算差异单，补充前面条件没有取到的单据
        int rowCount = 0;
        int addCount = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".loadFinishDiffBill2",
                "sca_finishdiffbill",
                "id", new QFilter[]{ srcIdsFilter }, null)) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rowCount++;
                // Set.add returns false for ids already found, so addCount counts only new ones;
                // e.g. 5 ids from the first query, 4 rows here with 1 new gives rowCount 4,
                // addCount 1 and 6 ids total.
                if(finishDiffIds.add(row.getLong(0))){
                    addCount++;
                }
            }
        }

        logger.info(String.format("使用成本确认单内码(%s张)共搜索出完工结算差异单%s张，其中%s张是使用账簿+期间+成本核算对象没匹配到的，取数条件：%s",
                costConfirmIds.size(), rowCount, addCount, srcIdsFilter.toString()));

        // With no ids, an empty array is returned and search stops before any adjustment lookup.
        if (finishDiffIds.isEmpty()) {
            return new DynamicObject[0];
        }

        return BusinessDataServiceHelper.load(finishDiffIds.toArray(), getSubFinishDiffBillType());
    }

    private void searchCostAdjustByFinishDiffIds(DynamicObject[] finishDiffObjs) {
        if(finishDiffObjs == null || finishDiffObjs.length == 0) {
            return;
        }

        Set<Long> finishDiffIds = new HashSet<>(finishDiffObjs.length);

        Set<Long> periodIds = new HashSet<>(10);
        Set<Long> costaccountIds = new HashSet<>(10);

        for (DynamicObject obj : finishDiffObjs) {
            finishDiffIds.add((Long) obj.getPkValue());
            costaccountIds.add(obj.getLong("costaccount.id"));
            periodIds.add(obj.getLong("period.id"));
        }

        // 根据完工结算差异单的期间，查询成本调整单时添加记账日期限制，期间内的记账日期
        Date startdate = null;
        Date enddate = null;

        // Widens to the earliest start and latest end over all periods; periods with no dates are
        // skipped. E.g. periods January and March give January 1 to March 31, which also includes
        // February.
        for (Long periodId : periodIds) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if (dates != null) {
                if(startdate == null || dates[0].before(startdate)){
                    startdate = dates[0];
                }
                if(enddate == null || dates[1].after(enddate)){
                    enddate = dates[1];
                }
            }
        }

        // Matches adjustment entries pointing back at these finish-diff bills, limited to their
        // cost accounts and to business type A.
        QFilter srcIdsFilter = new QFilter("entryentity.srcbillid", "in", finishDiffIds);
        srcIdsFilter.and("costaccount", "in", costaccountIds);
        srcIdsFilter.and("biztype", "=", "A");
        // 记账日期
        if(startdate != null) {
            srcIdsFilter.and("bookdate", ">=", startdate);
        }
        if(enddate != null) {
            srcIdsFilter.and("bookdate", "<=", enddate);
        }

        int rowCount = 0;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".loadFinishDiffBill2",
                "cal_stdcostdiffbill",
                "id, entryentity.srcbillid srcbillid ", new QFilter[]{ srcIdsFilter }, null)) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                Long adjustBillId = row.getLong("id");
                Long finishdiffBillId = row.getLong("srcbillid");
                // Rows whose entry source id is zero or null cannot be linked and are skipped.
                if (finishdiffBillId == null || 0 == Long.compare(0, finishdiffBillId)) {
                    continue;
                }

                Set<Long> costAdjustIdSet = finishDiff2CostAdjust.computeIfAbsent(finishdiffBillId, s -> new HashSet<>(10));
                // rowCount grows only for links not already taken from the finish-diff entries, so
                // it counts extra links found by this query.
                if (costAdjustIdSet.add(adjustBillId)) {
                    rowCount++;
                }

                // An adjustment with entries pointing at several finish-diff bills gathers all of
                // them here.
                Set<Long> srcFinishDiffIdSet = costAdjust2FinishDiffs.computeIfAbsent(adjustBillId, s -> new HashSet<>(1));
                srcFinishDiffIdSet.add(finishdiffBillId);
            }
        }

        if(rowCount > 0) {
            logger.warn(String.format("到成本确认单中根据源单内码搜索数据，额外搜索出关联的%s张成本确认单" +
                    "（这些成本确认单内码，没有反写到关联的完工结算差异单中）", rowCount));
        }
    }
}
