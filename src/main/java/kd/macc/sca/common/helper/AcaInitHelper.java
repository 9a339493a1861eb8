/*
 * Builds staged calculation-result bills (aca_calcresult) from WIP cost initialization records
 * (aca_wipcostinit) for one organization and a set of cost accounts, or deletes the bills that sit
 * in the period before each account's start period. The public entry point first reads the
 * flattened initialization rows and aggregates them in getQtyAmount into WipCostInitInfo objects
 * keyed by "@"-joined id strings, both per sub-material and per cost object. When the organization
 * enables process costing, getQtyAmount also collects process-level copies. newCalcResult groups
 * the aggregates by org, account, cost object and cost center and writes one bill per group with a
 * final-result row and detail rows. consoleProcessInfo then appends process entries to those bills
 * before a single batch save.
 */
package kd.macc.sca.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.BillBaseEnum;

import org.apache.commons.lang3.StringUtils;

public class AcaInitHelper {
    /**
     * Entity number of the calculation-result bill; used for creating new bills and as the target
     * of the period delete.
     */
    public static final String ENTITY_ACA_CALCRESULT = "aca_calcresult";

    private static final Log logger = LogFactory.getLog(AcaInitHelper.class);

    /**
     * Quantity, usage and unit-cost fields that deleteCalcSumEntryQty nulls on non-detail rows
     * when the cost object uses process costing; amount fields are deliberately absent, so amounts
     * survive on those rows.
     */
    private static final String[] DELETE_FINAL_ROW_FIELDS = new String[]{
            "pdstartqty", "startadjqty",
            "pdcurrqty", "pdsumqty", "yearpdsumqty", "pdendqty", "endadjqty",
            "currcomqty", "sumcomqty", "yearsumcomqty", "currcomuse", "currcomunitcost",
            "sumcomuse", "sumcomunitcost", "yearsumcomuse", "yearsumcomunitcost"
    };

    /**
     * 插入或者更新计算依据的期末信息
     *
     * @param orgId                          业务组织
     * @param costAccountIdAndStartPeriodMap 成本账簿及其对应的启用期间
     * @param isClear                        是否删除前一期间的计算依据
     */
    public static void insertOrUpdateCalcResultPeriodEndInfo(Long orgId, Map<Long, DynamicObject> costAccountIdAndStartPeriodMap, boolean isClear) {
        // The start-period map supplies both filters: its keys are the cost accounts to process,
        // and its values' primary keys are the start periods whose previous period the clear path
        // targets.
        Set<Long> costAccountIds = costAccountIdAndStartPeriodMap.keySet();
        Set<Object> periodIds = costAccountIdAndStartPeriodMap.entrySet().stream().map(item -> item.getValue().getPkValue()).collect(Collectors.toSet());
        // The process map stays null unless the organization enables process costing for "aca"; a
        // null map makes getQtyAmount skip process collection and makes consoleProcessInfo return
        // at once. A TreeMap is used because its key order puts each cost-object key before the
        // longer keys it prefixes.
        boolean enableProcessCost = ProcessCostHelper.isOrgEnableProcessCost(orgId, "aca");
        Map<String, WipCostInitInfo> processQtyAmountMap = null;
        if (enableProcessCost) {
            processQtyAmountMap = new TreeMap<>();
        }
        // 获取数量和金额信息
        Map<String, WipCostInitInfo> qtyAmountMap = getQtyAmount(orgId, costAccountIds, processQtyAmountMap);

        // The clear path deletes the earlier bills and returns without generating anything, so a
        // caller that wants both steps must call twice, once with each flag value.
        if (isClear) {
            // 删除前一期间的计算依据
            deletePrePeriodCalcResult(orgId, costAccountIds, periodIds);
            return;
        }
        // 生成计算依据
        newCalcResult(orgId, qtyAmountMap, processQtyAmountMap);
    }

    /**
     * Turns the aggregated initialization data into unsaved bills, adds process entries, then
     * saves them all in one call. The bill's period is the previous period of the account's
     * current period, not the current one. In the TreeMap from getQtyAmount, a cost-object key is
     * a prefix of its material keys and therefore sorts before them, so the first element of each
     * group list is the cost-object-level aggregate.
     */
    private static void newCalcResult(Long orgId, Map<String, WipCostInitInfo> qtyAmountMap, Map<String, WipCostInitInfo> processQtyAmountMap) {

        Collection<WipCostInitInfo> wipCostInitInfos = qtyAmountMap.values();
        Map<String, List<WipCostInitInfo>> wipCostInitInfoMap = constructWipCostInitInfoMap(wipCostInitInfos);
        // Cost objects are loaded once for all groups, so setMaterialInfo can copy material,
        // auxiliary property and BOM version without querying per row.
        Map<Object, DynamicObject> costObjMap = getCostObjInfo(wipCostInitInfos);
        List<DynamicObject> calcResultsForInsert = new ArrayList<>(10);
        // Caches the resolved previous period per cost account, so several cost objects under one
        // account trigger only one period lookup.
        Map<Long, Object> costaccountPeriodMap = Maps.newHashMap();
        for (Map.Entry<String, List<WipCostInitInfo>> entry : wipCostInitInfoMap.entrySet()) {
            List<WipCostInitInfo> wipCostInitInfoList = entry.getValue();
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                continue;
            }

            // The bill header takes its account, cost object, cost center and currency from the
            // first list element, which is the cost-object-level aggregate.
            long costAccountId = wipCostInitInfoList.get(0).getCostAccountId();
            long costObjId = wipCostInitInfoList.get(0).getCostObjId();
            Object previousPeriod = costaccountPeriodMap.get(costAccountId);
            // 按成本账簿缓存当前期间的上一期间
            if (previousPeriod == null) {
                // Fails the whole run with a business exception if any account has no current
                // period, so no bill is saved for any account in that call.
                DynamicObject periodObj = PeriodHelper.getCurrentPeriod(costAccountId);
                if (periodObj == null) {
                    throw new KDBizException(ResManager.loadKDString("未获取到成本账簿的当前期间，请确认成本账簿是否在存货核算进行初始化。", "AcaInitHelper_0", "macc-sca-form"));
                }
                previousPeriod = PeriodHelper.getPreviousPeriod(periodObj.getPkValue());
                costaccountPeriodMap.put(costAccountId, previousPeriod);
            }

            DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject(ENTITY_ACA_CALCRESULT);
            // Bill numbers come from a generated string id rather than a numbering rule, so every
            // new bill gets a unique number without a coding-rule lookup.
            calcResult.set("billno", ID.genStringId());
            calcResult.set("org", orgId);
            calcResult.set("costobject", costObjId);
            calcResult.set("costaccount", costAccountId);
            calcResult.set("costcenter", wipCostInitInfoList.get(0).getCostCenterId());
            calcResult.set("period", previousPeriod);
            calcResult.set("bizdate", TimeServiceHelper.now());
            calcResult.set("currency", wipCostInitInfoList.get(0).getCurrencyId());
            // New bills are written in the staged status.
            calcResult.set("billstatus", BillBaseEnum.BILL_STATUS_STAGED.getValue());
            calcResult.set("createtime", TimeServiceHelper.now());
            DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");

            for (WipCostInitInfo wipCostInitInfo : wipCostInitInfoList) {
                // 1、写计算依据表体结果行
                if (wipCostInitInfo.isCostObjLevel()) {
                    DynamicObject finalResultRow = entryEntity.addNew();
                    finalResultRow.set("type", "finalResult");
                    finalResultRow.set("relacostobject", costObjId);
                    finalResultRow.set("relaproducttype", "C");
                    finalResultRow.set("pdendqty", wipCostInitInfoList.get(0).getInitQty());
                    finalResultRow.set("pdendamount", wipCostInitInfoList.get(0).getInitAmount());
                    finalResultRow.set("yearpdsumqty", wipCostInitInfoList.get(0).getYearInputQty());
                    finalResultRow.set("yearpdsumamount", wipCostInitInfoList.get(0).getYearInputAmt());
                    finalResultRow.set("yearsumcomqty", wipCostInitInfoList.get(0).getYearFinishQty());
                    finalResultRow.set("yearsumcomamount", wipCostInitInfoList.get(0).getYearFinishAmt());
                    finalResultRow.set("pdcurrqty", wipCostInitInfoList.get(0).getYearInputQty());
                    finalResultRow.set("pdcurramount", wipCostInitInfoList.get(0).getYearInputAmt());
                    finalResultRow.set("currcomqty", wipCostInitInfoList.get(0).getYearFinishQty());
                    finalResultRow.set("currcomamount", wipCostInitInfoList.get(0).getYearFinishAmt());
                    setMaterialInfo(costObjMap, wipCostInitInfoList.get(0), finalResultRow);
                    continue;
                }
                // Only material-level entries reach this point; entries without a sub element
                // produce no detail row.
                if (CadEmptyUtils.isEmpty(wipCostInitInfo.getSubElementId())) {
                    // 丢弃没有成本项目的行
                    continue;
                }
                DynamicObject detailRow = entryEntity.addNew();
                detailRow.set("type", "detail");
                detailRow.set("relacostobject", costObjId);
                detailRow.set("relaproducttype", "C");
                detailRow.set("submaterial", wipCostInitInfo.getSubMaterialId());
                detailRow.set("calckeycol",wipCostInitInfo.getCalcKeycolId());
                // A non-empty sub-material id marks a material fee; otherwise the row is a
                // manufacturing fee. fillProcessEntryInfo uses the same rule for process rows.
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getSubMaterialId())) {
                    detailRow.set("feetype", "materialFee");
                } else {
                    detailRow.set("feetype", "mfgFee");
                }
                detailRow.set("outsourcetype", wipCostInitInfo.getOutsourcetype());
                detailRow.set("submatversion", wipCostInitInfo.getSubMatVersionId());
                detailRow.set("subauxpty", wipCostInitInfo.getSubMatAuxPtyId());
                detailRow.set("element", wipCostInitInfo.getElementId());
                detailRow.set("subelement", wipCostInitInfo.getSubElementId());
                // An empty sub quantity is written as 0 so the ending quantity is never left
                // unset, while the ending amount is copied as is.
                detailRow.set("pdendqty", CadEmptyUtils.isEmpty(wipCostInitInfo.getSubQty()) ? 0 : wipCostInitInfo.getSubQty());
                detailRow.set("pdendamount", wipCostInitInfo.getSubAmount());
                detailRow.set("yearpdsumqty", wipCostInitInfo.getMatYearInputQty());
                detailRow.set("yearpdsumamount", wipCostInitInfo.getMatYearInputAmt());
                detailRow.set("yearsumcomqty", wipCostInitInfo.getMatYearFinishQty());
                detailRow.set("yearsumcomamount", wipCostInitInfo.getMatYearFinishAmt());
                // Unit cost is material finish amount divided by material finish quantity at scale
                // 10 with rounding mode 4 (half up); for example 100 / 3 gives 33.3333333333. The
                // guard requires both operands to be non-empty per CadEmptyUtils before divide is
                // called.
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishAmt()) && !CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty())) {
                    detailRow.set("yearsumcomunitcost", wipCostInitInfo.getMatYearFinishAmt().divide(wipCostInitInfo.getMatYearFinishQty(), 10, 4));
                }
                // Usage is the material finish quantity per unit of the cost object's finish
                // quantity taken from get(0); for example 30 material units against 10 finished
                // units gives 3.0000000000.
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty()) && !CadEmptyUtils.isEmpty(wipCostInitInfoList.get(0).getYearFinishQty())) {
                    detailRow.set("yearsumcomuse", wipCostInitInfo.getMatYearFinishQty().divide(wipCostInitInfoList.get(0).getYearFinishQty(), 10, 4));
                }
                // The current-period fields repeat the year figures, so after initialization the
                // bill's current and year-to-date values start equal.
                detailRow.set("pdcurrqty", wipCostInitInfo.getMatYearInputQty());
                detailRow.set("pdcurramount", wipCostInitInfo.getMatYearInputAmt());
                detailRow.set("currcomqty", wipCostInitInfo.getMatYearFinishQty());
                detailRow.set("currcomamount", wipCostInitInfo.getMatYearFinishAmt());

                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishAmt()) && !CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty())) {
                    detailRow.set("currcomunitcost", wipCostInitInfo.getMatYearFinishAmt().divide(wipCostInitInfo.getMatYearFinishQty(), 10, 4));
                }
                if (!CadEmptyUtils.isEmpty(wipCostInitInfo.getMatYearFinishQty()) && !CadEmptyUtils.isEmpty(wipCostInitInfoList.get(0).getYearFinishQty())) {
                    detailRow.set("currcomuse", wipCostInitInfo.getMatYearFinishQty().divide(wipCostInitInfoList.get(0).getYearFinishQty(), 10, 4));
                }
                // Passing the material-level entry here makes its own sub-item JSON feed this
                // detail row's subdetail entries.
                setMaterialInfo(costObjMap, wipCostInitInfo, detailRow);
            }
            calcResultsForInsert.add(calcResult);
        }
        // 填充工序信息
        consoleProcessInfo(calcResultsForInsert, processQtyAmountMap);
        // Nothing is saved when no group produced a bill, which avoids an empty save call.
        if (!CadEmptyUtils.isEmpty(calcResultsForInsert)) {
            SaveServiceHelper.save(calcResultsForInsert.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 填充工序信息
     *
     * @param calcResultsForInsert 计算依据单单据
     * @param processQtyAmountMap  工序成本数据
     */
    private static void consoleProcessInfo(List<DynamicObject> calcResultsForInsert, Map<String, WipCostInitInfo> processQtyAmountMap) {
        // Returns at once when there are no bills or when process costing is off (null or empty
        // map), leaving bills with only their entryentity rows.
        if (CadEmptyUtils.isEmpty(calcResultsForInsert) || CadEmptyUtils.isEmpty(processQtyAmountMap)) {
            return;
        }
        // Keys use org@account@costobject@costcenter, the same order as costObjectKey below, so
        // each process group can find its bill; groups without a matching bill are skipped.
        Map<String, DynamicObject> calcResults = new HashMap<>(calcResultsForInsert.size());
        for (DynamicObject calcResult : calcResultsForInsert) {
            long org = calcResult.getLong("org");
            long costAccount = calcResult.getLong("costaccount");
            long costCenter = calcResult.getLong("costcenter");
            long costObject = calcResult.getLong("costobject");
            String key = org + "@" + costAccount + "@" + costObject + "@" + costCenter;
            calcResults.put(key, calcResult);
        }
        Map<String, Map<String, List<WipCostInitInfo>>> processInfoMap = new HashMap<>(processQtyAmountMap.size());

        // The TreeMap iteration order keeps each cost-object-level entry ahead of the material
        // entries under the same key prefix, so it lands first in its inner list.
        for (WipCostInitInfo wipCostInitInfo : processQtyAmountMap.values()) {
            long orgId = wipCostInitInfo.getOrgId();
            long costAccountId = wipCostInitInfo.getCostAccountId();
            long costCenterId = wipCostInitInfo.getCostCenterId();
            long costObjId = wipCostInitInfo.getCostObjId();
            long subMaterialId = wipCostInitInfo.getSubMaterialId();
            long elementId = wipCostInitInfo.getElementId();
            long subElementId = wipCostInitInfo.getSubElementId();
            long calcKeyColId = wipCostInitInfo.getCalcKeycolId();
            String costObjectKey = orgId + "@" + costAccountId + "@" + costObjId + "@" + costCenterId;
            // The inner key leaves out the process entry and process cost center, so one list
            // gathers the same material across all its processes. A cost-object-level entry is a
            // clone of a material row and therefore shares that row's material key.
            String subMaterialKey = costObjectKey + "@" + subMaterialId + "@" + elementId + "@" + subElementId + "@" + calcKeyColId;
            processInfoMap.computeIfAbsent(costObjectKey, k -> new HashMap<>(16)).
                    computeIfAbsent(subMaterialKey, k -> new ArrayList<>(10)).add(wipCostInitInfo);
        }
        for (Map.Entry<String, Map<String, List<WipCostInitInfo>>> costObjectEntry : processInfoMap.entrySet()) {
            DynamicObject calcResult = calcResults.get(costObjectEntry.getKey());
            if (calcResult == null) {
                continue;
            }
            DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("processentry");
            for (Map.Entry<String, List<WipCostInitInfo>> processEntry : costObjectEntry.getValue().entrySet()) {
                // One process entry is created per material key. Because fillProcessEntryInfo
                // overwrites fields, the last non-cost-object info in the list decides the entry's
                // material, element and fee type.
                DynamicObject entry = entryEntity.addNew();
                List<WipCostInitInfo> processEntryList = processEntry.getValue();
                if (CadEmptyUtils.isEmpty(processEntryList)) {
                    continue;
                }
                for (WipCostInitInfo wipCostInitInfo : processEntryList) {
                    if (wipCostInitInfo.isCostObjLevel()) {
                        continue;
                    }
                    fillProcessEntryInfo(entry, wipCostInitInfo);
                }
                // Each non-cost-object info adds one sub-entry row carrying its own process cost
                // center, process entry id and amounts.
                DynamicObjectCollection processSubEntryEntity = entry.getDynamicObjectCollection("processsubentry");
                for (WipCostInitInfo subEntryInfo : processEntryList) {
                    if (subEntryInfo.isCostObjLevel()) {
                        continue;
                    }
                    DynamicObject subEntry = processSubEntryEntity.addNew();
                    fillProcessSubEntryInfo(subEntry, subEntryInfo);
                }
            }

            // 填充同工序的所有物料信息汇总工序信息
            DynamicObjectCollection processSubEntryEntity = null;
            // Adds one final-result process entry for each list that contains a cost-object-level
            // info, filled from that list's first element. Only the last such entry's
            // sub-collection is kept for the summary rows.
            for (Map.Entry<String, List<WipCostInitInfo>> processEntry : costObjectEntry.getValue().entrySet()) {
                List<WipCostInitInfo> processEntryList = processEntry.getValue();
                if (CadEmptyUtils.isEmpty(processEntryList)) {
                    continue;
                }
                WipCostInitInfo firstRow = processEntryList.get(0);
                for (WipCostInitInfo subEntryInfo : processEntryList) {
                    if (!subEntryInfo.isCostObjLevel()) {
                        continue;
                    }
                    DynamicObject entry = entryEntity.addNew();
                    // firstRow is the cost-object-level info because of the key ordering, so
                    // fillProcessEntryInfo writes only the cost object, outsource type and the
                    // finalResult type.
                    fillProcessEntryInfo(entry, firstRow);
                    processSubEntryEntity = entry.getDynamicObjectCollection("processsubentry");
                    break;
                }
            }
            // Summary sub-rows go under the final-result process entry. If no list held a
            // cost-object-level info, the collection stays null and the call does nothing.
            fillProcessSumEntryInfo(processSubEntryEntity, costObjectEntry.getValue());

            // 成本对象启用了工序成本核算时，清空计算依据单结果行的计算信息，只保留工序层面的数据
            long costObject = calcResult.getLong("costobject");
            // For cost objects that use process costing, the quantity figures on the bill's
            // final-result row are cleared so only the process entries carry them.
            if (ProcessCostHelper.costObjectEnableProcessCost(costObject)) {
                deleteCalcSumEntryQty(calcResult);
            }
        }
    }

    private static void deleteCalcSumEntryQty(DynamicObject calcResult) {
        // Every row whose type is not "detail" (in practice the finalResult row) loses the listed
        // quantity, usage and unit-cost fields; its amounts are left as written.
        DynamicObjectCollection entryentity = calcResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            if ("detail".equals(entry.getString("type"))) {
                continue;
            }
            for (String field : DELETE_FINAL_ROW_FIELDS) {
                entry.set(field, null);
            }
        }
    }

    /**
     * 填充计算依据单工序汇总信息
     *
     * @param processSubEntryEntity 计算依据单工序汇总行的子分录
     * @param processEntry          同成本对象的工序信息
     */
    private static void fillProcessSumEntryInfo(DynamicObjectCollection processSubEntryEntity, Map<String, List<WipCostInitInfo>> processEntry) {
        // Exits when there is no final-result process entry to attach to or no process data.
        if (processSubEntryEntity == null || CadEmptyUtils.isEmpty(processEntry)) {
            return;
        }
        // Regroups the material-level infos of one cost object by process cost center and process
        // entry id, so each process gets one summary sub-row regardless of material.
        Map<String, List<WipCostInitInfo>> detailRow = new HashMap<>(processEntry.size());
        for (Map.Entry<String, List<WipCostInitInfo>> processEntrySet : processEntry.entrySet()) {
            for (WipCostInitInfo wipCostInitInfo : processEntrySet.getValue()) {
                if (wipCostInitInfo.isCostObjLevel()) {
                    continue;
                }
                long processCostCenter = wipCostInitInfo.getProcessCostCenter();
                long processEntryId = wipCostInitInfo.getProcessEntryId();
                // Cost-object-level infos are skipped above, so summary rows are built from
                // material rows only.
                String key = processCostCenter + "@" + processEntryId;
                detailRow.computeIfAbsent(key, k -> new ArrayList<>(10)).add(wipCostInitInfo);
            }
        }
        for (Map.Entry<String, List<WipCostInitInfo>> processEntrySet : detailRow.entrySet()) {
            // The sub-row is added before the empty check, but lists built by computeIfAbsent here
            // always hold at least one element.
            DynamicObject subEntryEntity = processSubEntryEntity.addNew();
            if (CadEmptyUtils.isEmpty(processEntrySet.getValue())) {
                continue;
            }
            // Sums into the group's first info, changing that object in place. This runs after
            // consoleProcessInfo has already written sub-entries from the same objects, so those
            // rows keep their unsummed values. Example: two materials in process entry 7 at center
            // 3 with sub amounts 40 and 60 give a summary ending amount of 100.
            WipCostInitInfo finalWipCostInitInfo = processEntrySet.getValue().get(0);
            for (int i = 1; i < processEntrySet.getValue().size(); i++) {
                WipCostInitInfo curWipCostInitInfo = processEntrySet.getValue().get(i);
                // Null fields on the accumulator are set to zero before adding, and null addends
                // count as zero, so a missing value never stops the sum.
                if (finalWipCostInitInfo.getMatYearInputQty() == null) {
                    finalWipCostInitInfo.setMatYearInputQty(BigDecimal.ZERO);
                }
                if (finalWipCostInitInfo.getMatYearInputAmt() == null) {
                    finalWipCostInitInfo.setMatYearInputAmt(BigDecimal.ZERO);
                }
                finalWipCostInitInfo.setMatYearInputAmt(finalWipCostInitInfo.getMatYearInputAmt().add(curWipCostInitInfo.getMatYearInputAmt() == null ? BigDecimal.ZERO : curWipCostInitInfo.getMatYearInputAmt()));
                if (finalWipCostInitInfo.getSubQty() == null) {
                    finalWipCostInitInfo.setSubQty(BigDecimal.ZERO);
                }
                finalWipCostInitInfo.setSubQty(finalWipCostInitInfo.getSubQty().add(curWipCostInitInfo.getSubQty() == null ? BigDecimal.ZERO : curWipCostInitInfo.getSubQty()));
                if (finalWipCostInitInfo.getSubAmount() == null) {
                    finalWipCostInitInfo.setSubAmount(BigDecimal.ZERO);
                }
                finalWipCostInitInfo.setSubAmount(finalWipCostInitInfo.getSubAmount().add(curWipCostInitInfo.getSubAmount() == null ? BigDecimal.ZERO : curWipCostInitInfo.getSubAmount()));
                if (finalWipCostInitInfo.getMatYearFinishQty() == null) {
                    finalWipCostInitInfo.setMatYearFinishQty(BigDecimal.ZERO);
                }
                if (finalWipCostInitInfo.getMatYearFinishAmt() == null) {
                    finalWipCostInitInfo.setMatYearFinishAmt(BigDecimal.ZERO);
                }
                finalWipCostInitInfo.setMatYearFinishAmt(finalWipCostInitInfo.getMatYearFinishAmt().add(curWipCostInitInfo.getMatYearFinishAmt() == null ? BigDecimal.ZERO : curWipCostInitInfo.getMatYearFinishAmt()));
            }
            subEntryEntity.set("pcscostcenter", finalWipCostInitInfo.getProcessCostCenter());
            subEntryEntity.set("pcsprocessentryid", finalWipCostInitInfo.getProcessEntryId());
            // Summary quantities are not summed: sum, ending and finish quantity come from the
            // first info's header-level year input, initial and year finish quantities. Only the
            // material input amount, sub amount and material finish amount are totals.
            subEntryEntity.set("pcssumqty", finalWipCostInitInfo.getYearInputQty());
            subEntryEntity.set("pcssumamt", finalWipCostInitInfo.getMatYearInputAmt());
            subEntryEntity.set("pcsendqty", finalWipCostInitInfo.getInitQty());
            subEntryEntity.set("pcsendamt", finalWipCostInitInfo.getSubAmount());
            subEntryEntity.set("pcscomqty", finalWipCostInitInfo.getYearFinishQty());
            subEntryEntity.set("pcscomamt", finalWipCostInitInfo.getMatYearFinishAmt());
        }
    }

    /**
     * 填充计算依据单工序子项信息
     *
     * @param subEntry      计算依据单工序子项分录
     * @param subEntryInfo  工序成本信息
     */
    private static void fillProcessSubEntryInfo(DynamicObject subEntry, WipCostInitInfo subEntryInfo) {
        // Copies one material's process figures into a process sub-entry, including its raw
        // sub-item JSON into the tag field.
        subEntry.set("pcssubitemjson_tag", subEntryInfo.getSubitemjson());
        subEntry.set("pcscostcenter", subEntryInfo.getProcessCostCenter());
        subEntry.set("pcsprocessentryid", subEntryInfo.getProcessEntryId());
        subEntry.set("pcssumqty", subEntryInfo.getMatYearInputQty());
        subEntry.set("pcssumamt", subEntryInfo.getMatYearInputAmt());
        subEntry.set("pcssumqty", subEntryInfo.getMatYearInputQty());
        subEntry.set("pcssumamt", subEntryInfo.getMatYearInputAmt());
        // An empty sub quantity becomes 0, the same way the detail row handles it.
        subEntry.set("pcsendqty", CadEmptyUtils.isEmpty(subEntryInfo.getSubQty()) ? 0 : subEntryInfo.getSubQty());
        subEntry.set("pcsendamt", subEntryInfo.getSubAmount());
        subEntry.set("pcscomqty", subEntryInfo.getMatYearFinishQty());
        subEntry.set("pcscomamt", subEntryInfo.getMatYearFinishAmt());

    }

    /**
     * 填充计算依据单工序信息
     *
     * @param entry    计算依据单工序分录
     * @param firstRow 工序数据
     */
    private static void fillProcessEntryInfo(DynamicObject entry, WipCostInitInfo firstRow) {
        // The type starts as finalResult and stays so for cost-object-level infos; material infos
        // switch it to detail and also receive material, element and fee fields.
        entry.set("pcrelacostobject", firstRow.getCostObjId());
        entry.set("pctype", "finalResult");
        entry.set("pcoutsourcetype", firstRow.getOutsourcetype());
        if (!firstRow.isCostObjLevel()) {
            entry.set("pcelement", firstRow.getElementId());
            entry.set("pcsubelement", firstRow.getSubElementId());
            entry.set("pcsubmaterial", firstRow.getSubMaterialId());
            entry.set("pcsubauxpty", firstRow.getSubMatAuxPtyId());
            entry.set("pcsubmatversion", firstRow.getSubMatVersionId());
            entry.set("pccalckeycol", firstRow.getCalcKeycolId());
            entry.set("pctype", "detail");
            // An empty sub-material id makes the row a manufacturing fee; otherwise it is a
            // material fee.
            if (CadEmptyUtils.isEmpty(firstRow.getSubMaterialId())) {
                entry.set("pcfeetype", "mfgFee");
            } else {
                entry.set("pcfeetype", "materialFee");
            }
        }
    }

    /**
     * 获取成本对象
     *
     * @param wipCostInitInfos 期初数据
     * @return 成本对象
     */
    private static Map<Object, DynamicObject> getCostObjInfo(Collection<WipCostInitInfo> wipCostInitInfos) {
        // Collecting ids into a set means each cost object is loaded once and toMap below sees no
        // duplicate keys.
        Set<Long> costObjIds = wipCostInitInfos.stream().map(item -> item.getCostObjId()).collect(Collectors.toSet());
        // Loads full cost-object records through the cad_costobject metadata so setMaterialInfo
        // can read their material, auxpty and bomversion references.
        DynamicObject[] costObjects = BusinessDataServiceHelper.load(costObjIds.toArray(), MetadataServiceHelper.getDataEntityType("cad_costobject"));
        // Keys are the loaded primary keys; setMaterialInfo looks them up by the info's cost
        // object id and skips rows whose object did not load.
        return Arrays.stream(costObjects).collect(Collectors.toMap(e -> e.getPkValue(), e -> e));
    }

    /**
     * 按组织、成本账簿、成本对象和成本中心将期初数据整合在一起
     *
     * @param wipCostInitInfos 期初数据
     * @return 分组后的期初数据
     */
    private static Map<String, List<WipCostInitInfo>> constructWipCostInitInfoMap(Collection<WipCostInitInfo> wipCostInitInfos) {
        // Groups by org@account@costobject@costcenter. Lists keep the iteration order of the input
        // values, which makes the cost-object-level entry the first element of each group.
        Map<String, List<WipCostInitInfo>> wipCostInitMap = new HashMap<>(16);
        for (WipCostInitInfo wipCostInitInfo : wipCostInitInfos) {
            long org = wipCostInitInfo.getOrgId();
            long costAccountId = wipCostInitInfo.getCostAccountId();
            long costObjId = wipCostInitInfo.getCostObjId();
            long costCenterId = wipCostInitInfo.getCostCenterId();
            String key = org + "@" + costAccountId + "@" + costObjId + "@" + costCenterId;
            List<WipCostInitInfo> wipCostInitInfoList = wipCostInitMap.get(key);
            // Starts a new list on the first sighting of a key and appends on later ones, so no
            // info is dropped or duplicated.
            if (CadEmptyUtils.isEmpty(wipCostInitInfoList)) {
                wipCostInitInfoList = new ArrayList<>(10);
                wipCostInitInfoList.add(wipCostInitInfo);
                wipCostInitMap.put(key, wipCostInitInfoList);
                continue;
            }
            wipCostInitInfoList.add(wipCostInitInfo);
        }
        return wipCostInitMap;
    }

    /**
     * Copies the cost object's material data onto a result row, then merges the info's sub-item
     * JSON into the row's subdetail collection.
     */
    private static void setMaterialInfo(Map<Object, DynamicObject> costObjMap, WipCostInitInfo wipCostInitInfo, DynamicObject detailRow) {
        DynamicObject costObj = costObjMap.get(wipCostInitInfo.getCostObjId());
        if (costObj == null) {
            return;
        }
        // The cost object's bomversion is written to the row's matversion field.
        detailRow.set("material", costObj.getDynamicObject("material"));
        detailRow.set("auxpty", costObj.getDynamicObject("auxpty"));
        detailRow.set("matversion", costObj.getDynamicObject("bomversion"));
        // Without sub-item JSON only the material fields are set and no subdetail rows are
        // created.
        if (StringUtils.isEmpty(wipCostInitInfo.getSubitemjson())) {
            return;
        }
        JSONArray arr = JSON.parseArray(wipCostInitInfo.getSubitemjson());
        DynamicObjectCollection subdetail = detailRow.getDynamicObjectCollection("subdetail");
        // Indexes existing subdetail rows by sub element so repeated JSON items update one row
        // instead of adding a second.
        Map<Long,DynamicObject> subItemMap = new HashMap<>(subdetail.size());
        for (DynamicObject dynamicObject : subdetail) {
            subItemMap.put(dynamicObject.getLong("ssubelement"),dynamicObject);
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            // Items with the same ssubelement are merged. For example, two items for sub element 5
            // with samount 10 and 15 produce one subdetail row with spdendamt 25.
            DynamicObject subitemRow = subItemMap.get(obj.getLong("ssubelement"));
            if (subitemRow == null) {
                subitemRow = subdetail.addNew();
                subItemMap.put(obj.getLong("ssubelement"),subitemRow);
            }
            subitemRow.set("selement", obj.getLong("selement"));
            subitemRow.set("ssubelement", obj.getLong("ssubelement"));
            // Each amount is added to the row's current value, and a missing current value is
            // treated as zero.
            subitemRow.set("spdendamt", BigDecimalUtils.getBigDecimalOrZero(subitemRow.getBigDecimal("spdendamt")).add(obj.getBigDecimal("samount")));
            subitemRow.set("spdyearsumamt", BigDecimalUtils.getBigDecimalOrZero(subitemRow.getBigDecimal("spdyearsumamt")).add(obj.getBigDecimal("syearinamt")));
            subitemRow.set("spdyearcomamt", BigDecimalUtils.getBigDecimalOrZero(subitemRow.getBigDecimal("spdyearcomamt")).add(obj.getBigDecimal("syearcomamt")));
        }
    }

    private static void deletePrePeriodCalcResult(Long orgId, Set<Long> costAccountIds, Set<Object> periodIds) {
        // Deletes bills of this organization and these accounts whose period is the previous
        // period of any given start period.
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountFilter = new QFilter("costaccount", "in", costAccountIds);
        List<DynamicObject> periodObjList = new ArrayList<>(10);
        for (Object periodId : periodIds) {
            // Start periods with no previous period are skipped, so for them nothing is deleted.
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(periodId);
            if (previousPeriod != null) {
                periodObjList.add(previousPeriod);
            }
        }
        // The period condition defaults to id 0 rather than being dropped, so when no previous
        // period resolves the delete does not spread to every period of the accounts.
        QFilter periodIdFilter = new QFilter("period", "=", 0);
        if (!CadEmptyUtils.isEmpty(periodObjList)) {
            Set<Object> previousPeriodIds = periodObjList.stream().map(item -> item.getPkValue()).collect(Collectors.toSet());
            periodIdFilter = new QFilter("period", "in", previousPeriodIds);
        }
        QFilter[] filters = new QFilter[]{orgIdFilter, costAccountFilter, periodIdFilter};
        DeleteServiceHelper.delete(ENTITY_ACA_CALCRESULT, filters);
    }

    /**
     * Convenience overload that aggregates without collecting process-level data.
     */
    private static Map<String, WipCostInitInfo> getQtyAmount(Long orgId, Set<Long> costAccountIds) {
        return getQtyAmount(orgId, costAccountIds, null);
    }

    /**
     * Returns the material-level and cost-object-level aggregates in one TreeMap. When
     * processQtyAmountMap is given, it also fills that map for accounts that use process costing
     * or production allocation.
     */
    private static Map<String, WipCostInitInfo> getQtyAmount(Long orgId, Set<Long> costAccountIds, Map<String, WipCostInitInfo> processQtyAmountMap) {
        Map<String, WipCostInitInfo> qtyAmountMap = new TreeMap<>();
        // Only accounts in this set contribute to the process map; the other accounts still feed
        // qtyAmountMap.
        Set<Long> enableProcessCostAccounts = ProcessCostHelper.getEnableProcessCostOrProdAllocCostAccount(costAccountIds);
        // Each row is one flattened combination of WIP header, entry and sub-entry, so header
        // fields repeat across the rows of the same bill.
        DataSet costInitInfo = getCostInitInfo(orgId, costAccountIds);
        // Records which processCostObjectKey values have already been added to the cost-object
        // aggregate, so each one is counted at most once.
        Set<String> existWipBill = new HashSet<>(10);
        for (Row row : costInitInfo) {
            long org = row.getLong("org");
            long costAccount = row.getLong("costaccount");
            long costCenter = row.getLong("costcenter");
            long costObject = row.getLong("costobject");
            long currencyId = row.getLong("currency");
            long subMateriel = row.getLong("submateriel");
            long subMatVersion = row.getLong("submatversion");
            long subMatAuxPty = row.getLong("subauxpty");
            long calckeycol = row.getLong("calckeycol");
            long element = row.getLong("element");
            long subElement = row.getLong("subelement");
            // Null figures become zero so later add calls on the aggregates cannot fail on a null
            // operand.
            BigDecimal amount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
            BigDecimal initQty = row.getBigDecimal("initqty") == null ? BigDecimal.ZERO : row.getBigDecimal("initqty");
            BigDecimal initAmt = row.getBigDecimal("initamt") == null ? BigDecimal.ZERO : row.getBigDecimal("initamt");
            BigDecimal subQty = row.getBigDecimal("subqty") == null ? BigDecimal.ZERO : row.getBigDecimal("subqty");
            BigDecimal subAmount = row.getBigDecimal("subamount") == null ? BigDecimal.ZERO : row.getBigDecimal("subamount");
            BigDecimal yearInputQty = row.getBigDecimal("yearinputqty") == null ? BigDecimal.ZERO : row.getBigDecimal("yearinputqty");
            BigDecimal yearInputAmt = row.getBigDecimal("yearinputamt") == null ? BigDecimal.ZERO : row.getBigDecimal("yearinputamt");
            BigDecimal yearFinishQty = row.getBigDecimal("yearfinishqty") == null ? BigDecimal.ZERO : row.getBigDecimal("yearfinishqty");
            BigDecimal yearFinishAmt = row.getBigDecimal("yearfinishamt") == null ? BigDecimal.ZERO : row.getBigDecimal("yearfinishamt");
            BigDecimal matYearInputQty = row.getBigDecimal("matyearinputqty") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearinputqty");
            BigDecimal matYearInputAmt = row.getBigDecimal("matyearinputamt") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearinputamt");
            BigDecimal matYearFinishQty = row.getBigDecimal("matyearfinishqty") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishqty");
            BigDecimal matYearFinishAmt = row.getBigDecimal("matyearfinishamt") == null ? BigDecimal.ZERO : row.getBigDecimal("matyearfinishamt");
            String subEleType = row.getString("subeletype");
            long processCostCenter = row.getLong("processcostcenter");
            long processEntryId = row.getLong("processentryid");
            // 成本项目类型不是001、002时，为零的物料金额用分录汇总金额替代
            if (!"001".equals(subEleType) && !"002".equals(subEleType)) {
                // Example: with sub-element type "003", a material year input amount of 0 and an
                // entry year input amount of 500, the material amount becomes 500. Types "001" and
                // "002" keep their zero.
                if (BigDecimal.ZERO.compareTo(matYearInputAmt) == 0) {
                    matYearInputAmt = yearInputAmt;
                }
                if (BigDecimal.ZERO.compareTo(matYearFinishAmt) == 0) {
                    matYearFinishAmt = yearFinishAmt;
                }
                if (BigDecimal.ZERO.compareTo(subAmount) == 0) {
                    subAmount = amount;
                }
            }
            String outsourcetype = row.getString("outsourcetype");
            String subitemjson = row.getString("subitemjson");

            // Fresh per-row info holding every figure from the row. The process map stores this
            // instance; the other maps store clones of it.
            WipCostInitInfo wipCostInitInfoForMat = new WipCostInitInfo.Builder()
                    .orgId(org)
                    .costObjId(costObject)
                    .costAccountId(costAccount)
                    .costCenterId(costCenter)
                    .currencyId(currencyId)
                    .yearFinishQty(yearFinishQty)
                    .yearFinishAmt(yearFinishAmt)
                    .yearInputQty(yearInputQty)
                    .yearInputAmt(yearInputAmt)
                    .subMaterialId(subMateriel)
                    .subMatVersionId(subMatVersion)
                    .subMatAuxPtyId(subMatAuxPty)
                    .calcKeycolId(calckeycol)
                    .elementId(element)
                    .subElementId(subElement)
                    .initQty(initQty)
                    .initAmount(initAmt)
                    .subQty(subQty)
                    .subAmount(subAmount)
                    .amount(amount)
                    .matYearInputQty(matYearInputQty)
                    .matYearInputAmt(matYearInputAmt)
                    .matYearFinishQty(matYearFinishQty)
                    .matYearFinishAmt(matYearFinishAmt)
                    .outsourcetype(outsourcetype)
                    .subitemjson(subitemjson)
                    .processCostCenter(processCostCenter)
                    .processEntryId(processEntryId)
                    .build();
            // Order here is org@account@center@object. Every key used in this method and in
            // qtyAmountMap follows it, and the material and process keys extend it after an "@".
            String costObjKey = org + "@" + costAccount + "@" + costCenter + "@" + costObject;
            String subMaterialKey = costObjKey + "@" + subMateriel + "@" + element + "@" + subElement + "@" + calckeycol;
            String processSubMaterialKey = costObjKey + "@" + subMateriel + "@" + element + "@" + subElement + "@" + calckeycol + "@" + processEntryId + "@" + processCostCenter;
            // Identifies one cost object's process slot (process entry and process cost center).
            // It decides whether this row's figures go into the cost-object aggregate.
            String processCostObjectKey = costObjKey + processEntryId + "@" + processCostCenter;
            // Rows with the same material, element, sub element and key column are summed into one
            // material-level info; the first sighting stores a clone.
            if (qtyAmountMap.containsKey(subMaterialKey)) {
                WipCostInitInfo wipCostInitInfo = qtyAmountMap.get(subMaterialKey);
                wipCostInitInfo.setYearFinishQty(wipCostInitInfo.getYearFinishQty().add(yearFinishQty));
                wipCostInitInfo.setYearFinishAmt(wipCostInitInfo.getYearFinishAmt().add(yearFinishAmt));
                wipCostInitInfo.setYearInputQty(wipCostInitInfo.getYearInputQty().add(yearInputQty));
                wipCostInitInfo.setYearInputAmt(wipCostInitInfo.getYearInputAmt().add(yearInputAmt));
                wipCostInitInfo.setInitQty(wipCostInitInfo.getInitQty().add(initQty));
                wipCostInitInfo.setInitAmount(wipCostInitInfo.getInitAmount().add(initAmt));
                wipCostInitInfo.setSubQty(wipCostInitInfo.getSubQty().add(subQty));
                wipCostInitInfo.setSubAmount(wipCostInitInfo.getSubAmount().add(subAmount));
                wipCostInitInfo.setAmount(wipCostInitInfo.getAmount().add(amount));
                wipCostInitInfo.setMatYearInputQty(wipCostInitInfo.getMatYearInputQty().add(matYearInputQty));
                wipCostInitInfo.setMatYearInputAmt(wipCostInitInfo.getMatYearInputAmt().add(matYearInputAmt));
                wipCostInitInfo.setMatYearFinishQty(wipCostInitInfo.getMatYearFinishQty().add(matYearFinishQty));
                wipCostInitInfo.setMatYearFinishAmt(wipCostInitInfo.getMatYearFinishAmt().add(matYearFinishAmt));
            } else {
                // If cloning fails the error is logged and an empty built info is stored in its
                // place.
                WipCostInitInfo wipCostInitInfoForCostObjLevel =  new WipCostInitInfo.Builder().build();
                try {
                    wipCostInitInfoForCostObjLevel = wipCostInitInfoForMat.clone();
                } catch (CloneNotSupportedException e) {
                    logger.error(e);
                }
                qtyAmountMap.put(subMaterialKey, wipCostInitInfoForCostObjLevel);
            }
            // Only the first row of each processCostObjectKey adds to the cost-object aggregate.
            // Repeated header figures are therefore not multiplied: a header initqty of 10 spread
            // over three sub rows stays 10, not 30.
            if (!existWipBill.contains(processCostObjectKey)) {
                if (qtyAmountMap.containsKey(costObjKey)) {
                    WipCostInitInfo wipCostInitInfo = qtyAmountMap.get(costObjKey);
                    wipCostInitInfo.setYearFinishQty(wipCostInitInfo.getYearFinishQty().add(yearFinishQty));
                    wipCostInitInfo.setYearFinishAmt(wipCostInitInfo.getYearFinishAmt().add(yearFinishAmt));
                    wipCostInitInfo.setYearInputQty(wipCostInitInfo.getYearInputQty().add(yearInputQty));
                    wipCostInitInfo.setYearInputAmt(wipCostInitInfo.getYearInputAmt().add(yearInputAmt));
                    wipCostInitInfo.setInitQty(wipCostInitInfo.getInitQty().add(initQty));
                    wipCostInitInfo.setInitAmount(wipCostInitInfo.getInitAmount().add(initAmt));
                    wipCostInitInfo.setSubQty(wipCostInitInfo.getSubQty().add(subQty));
                    wipCostInitInfo.setSubAmount(wipCostInitInfo.getSubAmount().add(subAmount));
                    wipCostInitInfo.setAmount(wipCostInitInfo.getAmount().add(amount));
                    wipCostInitInfo.setMatYearInputQty(wipCostInitInfo.getMatYearInputQty().add(matYearInputQty));
                    wipCostInitInfo.setMatYearInputAmt(wipCostInitInfo.getMatYearInputAmt().add(matYearInputAmt));
                    wipCostInitInfo.setMatYearFinishQty(wipCostInitInfo.getMatYearFinishQty().add(matYearFinishQty));
                    wipCostInitInfo.setMatYearFinishAmt(wipCostInitInfo.getMatYearFinishAmt().add(matYearFinishAmt));
                } else {
                    WipCostInitInfo wipCostInitInfoForCostObjLevel =  new WipCostInitInfo.Builder().build();
                    try {
                        wipCostInitInfoForCostObjLevel = wipCostInitInfoForMat.clone();
                    } catch (CloneNotSupportedException e) {
                        logger.error(e);
                    }
                    // The flag marks this clone as the cost-object level. newCalcResult,
                    // consoleProcessInfo and fillProcessSumEntryInfo all branch on it.
                    wipCostInitInfoForCostObjLevel.setCostObjLevel(true);
                    qtyAmountMap.put(costObjKey, wipCostInitInfoForCostObjLevel);
                }
                existWipBill.add(processCostObjectKey);
            }

            // The process part runs only when the caller asked for it and the account is in the
            // enabled set.
            if (processQtyAmountMap == null) {
                continue;
            }
            if (!enableProcessCostAccounts.contains(costAccount)) {
                continue;
            }

            // Stores the row's own info under the full process key, so a later row with the same
            // key replaces the earlier one.
            processQtyAmountMap.put(processSubMaterialKey, wipCostInitInfoForMat);
            // Process-level cost-object totals add up only the material input and finish amounts
            // and mirror them into the year amounts; quantities stay those of the first row
            // cloned.
            if (processQtyAmountMap.containsKey(costObjKey)) {
                WipCostInitInfo costWipInfo = processQtyAmountMap.get(costObjKey);
                costWipInfo.setMatYearInputAmt(costWipInfo.getMatYearInputAmt().add(matYearInputAmt));
                costWipInfo.setMatYearFinishAmt(costWipInfo.getMatYearFinishAmt().add(matYearFinishAmt));
                costWipInfo.setYearInputAmt(costWipInfo.getMatYearInputAmt());
                costWipInfo.setYearFinishAmt(costWipInfo.getMatYearFinishAmt());
                continue;
            }
            // The first process row of a cost object creates the cost-object-level entry as a
            // clone, so summing into it never changes the material info stored above.
            WipCostInitInfo wipCostInitInfoForCostObjLevel =  new WipCostInitInfo.Builder().build();
            try {
                wipCostInitInfoForCostObjLevel = wipCostInitInfoForMat.clone();
            } catch (CloneNotSupportedException e) {
                logger.error(e);
            }
            wipCostInitInfoForCostObjLevel.setCostObjLevel(true);
            processQtyAmountMap.put(costObjKey, wipCostInitInfoForCostObjLevel);
        }
        return qtyAmountMap;
    }

    /**
     * Queries the WIP cost initialization records of the organization and accounts, flattening
     * header, entry and sub-entry fields into one row per combination.
     */
    private static DataSet getCostInitInfo(Long orgId, Set<Long> costAccountIds) {
        String algoKey = AcaInitHelper.class.getName() + ".getCostInitInfo";
        // Header fields are selected without a prefix and entry or sub-entry fields through their
        // entryentity and subentryentity paths, each aliased to the column names getQtyAmount
        // reads. subeletype is the entry sub element's type.
        String selectFields = "org, costaccount, costcenter, costobject, initqty, initamt, currency,"
                + "yearinputqty,yearfinishqty, processcostcenter, processentryid,"
                + "entryentity.outsourcetype outsourcetype,"
                + "entryentity.element element,"
                + "entryentity.subelement subelement,"
                + "entryentity.subelement.type subeletype,"
                + "entryentity.amount amount,"
                + "entryentity.yearinputamt yearinputamt,"
                + "entryentity.yearfinishamt yearfinishamt,"
                + "entryentity.subentryentity.submateriel submateriel, "
                + "entryentity.subentryentity.submatversion submatversion, "
                + "entryentity.subentryentity.subauxpty subauxpty,"
                + "entryentity.subentryentity.calckeycol calckeycol,"
                + "entryentity.subentryentity.subqty subqty,"
                + "entryentity.subentryentity.subamount subamount,"
                + "entryentity.subentryentity.matyearinputqty matyearinputqty,"
                + "entryentity.subentryentity.matyearinputamt matyearinputamt,"
                + "entryentity.subentryentity.matyearfinishqty matyearfinishqty,"
                + "entryentity.subentryentity.matyearfinishamt matyearfinishamt,"
                + "entryentity.subentryentity.subitemjson_tag subitemjson";
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter costAccountIdsFilter = new QFilter("costaccount", "in", costAccountIds);
        QFilter[] filters = new QFilter[]{orgIdFilter, costAccountIdsFilter};
        // The algo key built from the class name tags this query, and the data set is read once by
        // the loop in getQtyAmount.
        return QueryServiceHelper.queryDataSet(algoKey, "aca_wipcostinit", selectFields, filters, null, -1);
    }
}
