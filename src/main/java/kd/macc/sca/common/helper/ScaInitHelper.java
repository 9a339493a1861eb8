/*
 * Handles the data side of ending and reversing cost initialization. initCostToCalcResult turns
 * each work-in-process initialization bill into a calculation result in the period before the cost
 * book's start period, clearing that period first. toCalcResult does the per-bill copy, and the
 * public delCalcResult deletes the results again.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 标准成本初始化：成本类型，以及结束 / 反结束初始化时在产品期初成本写入 / 删除计算结果（sca_calcresult）
 */
public class ScaInitHelper {

    /**
     * 成本账簿的成本类型（cal_bd_costaccount.costtype），没有时为 null
     */
    public static Long getCostType(Long costAccountId) {
        // A null or 0 id returns null at once, without calling CostTypeHelper.
        if (costAccountId == null || costAccountId == 0L) {
            return null;
        }
        return CostTypeHelper.getCostTypeByOrgAndCostAccount(null, costAccountId, true);
    }

    /**
     * 结束初始化：把组织、成本账簿下的在产品成本初始化单（sca_wipcostinit）作为启用期间上一期间的期末在产品，
     * 每个核算成本对象写一张计算结果（sca_calcresult），明细取单据中数据类型为 1 的分录行
     *
     * @param orgId                          核算组织
     * @param costAccountIdAndStartPeriodMap 成本账簿及其启用期间（即当前期间）
     */
    public static void initCostToCalcResult(Long orgId, Map<Long, DynamicObject> costAccountIdAndStartPeriodMap) {
        // A missing org or an empty map is a no-op, so nothing is deleted or saved.
        if (orgId == null || costAccountIdAndStartPeriodMap == null || costAccountIdAndStartPeriodMap.isEmpty()) {
            return;
        }
        List<DynamicObject> results = new ArrayList<>(10);
        for (Map.Entry<Long, DynamicObject> entry : costAccountIdAndStartPeriodMap.entrySet()) {
            // The initial balance belongs to the period before the start period; for example, a
            // start period of March gives February. A null start period, or no previous period,
            // skips the cost book.
            DynamicObject prePeriod = entry.getValue() == null ? null : PeriodHelper.getPreviousPeriod(entry.getValue().getPkValue());
            if (prePeriod == null) {
                continue;
            }
            // 先删除本成本账簿上一期间已有的初始化结果，重复结束初始化时不会重复写入
            delCalcResult(orgId, entry.getKey(), prePeriod.getPkValue());
            QFilter filter = new QFilter("org", "=", orgId).and("costaccount", "=", entry.getKey());
            // Loads every initialization bill of the org and cost book, whatever its status.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sca_wipcostinit",
                    "id,billno,org,costaccount,costcenter,manuorg,costobject,costtype,currency,material,initqty,initamt,totaldiffamt,entryentity",
                    new QFilter[]{filter});
            for (DynamicObject bill : bills) {
                results.add(toCalcResult(bill, prePeriod));
            }
        }
        // All cost books are saved in one batch after the loop, so the deletes above have already
        // run before any save.
        if (!results.isEmpty()) {
            SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject toCalcResult(DynamicObject bill, DynamicObject period) {
        // Header fields are copied as is from the bill, but the period is the previous period
        // passed in, not the bill's own.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
        result.set("billno", bill.getString("billno"));
        result.set("org", bill.get("org"));
        result.set("costaccount", bill.get("costaccount"));
        result.set("costcenter", bill.get("costcenter"));
        result.set("manuorg", bill.get("manuorg"));
        result.set("costobject", bill.get("costobject"));
        result.set("costtype", bill.get("costtype"));
        result.set("currency", bill.get("currency"));
        result.set("period", period);
        DynamicObjectCollection rows = result.getDynamicObjectCollection("entryentity");
        for (DynamicObject src : bill.getDynamicObjectCollection("entryentity")) {
            // Only rows with datatype "1" become result rows, and a bill with none still yields a
            // result with an empty entry.
            if (!"1".equals(src.getString("datatype"))) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("obj", bill.get("costobject"));
            row.set("element", src.get("element"));
            row.set("subelement", src.get("subelement"));
            row.set("resource", src.get("resource"));
            row.set("costlevel", src.get("costlevel"));
            row.set("calcbasis", src.get("calcbasis"));
            // Quantities come from the bill header's initqty, so every row repeats it. For
            // example, initqty 100 with two rows of realamt 50 and 30 gives two rows with quantity
            // 100 and amounts 50 and 30.
            row.set("pdendqty", bill.getBigDecimal("initqty"));
            row.set("pdendamount", src.getBigDecimal("realamt"));
            row.set("stdqty", bill.getBigDecimal("initqty"));
            row.set("stdamount", src.getBigDecimal("stdamt"));
            row.set("diff", src.getBigDecimal("diffamt"));
        }
        return result;
    }

    /**
     * 反结束初始化：删除组织、成本账簿下由结束初始化写入的计算结果（反结束初始化只在没有产品计算结果时进行）
     */
    public static void delCalcResult(Long orgId, List<Long> costAccountIds) {
        if (orgId == null || costAccountIds == null || costAccountIds.isEmpty()) {
            return;
        }
        // Deletes results of every period for the org and the listed cost books, not just the
        // previous period.
        QFilter filter = new QFilter("org", "=", orgId).and("costaccount", "in", costAccountIds);
        DeleteServiceHelper.delete("sca_calcresult", new QFilter[]{filter});
    }

    private static void delCalcResult(Long orgId, Long costAccountId, Object periodId) {
        // Narrowed to the single period being written, which leaves the cost book's results in
        // other periods untouched.
        QFilter filter = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId)
                .and("period", "=", periodId);
        DeleteServiceHelper.delete("sca_calcresult", new QFilter[]{filter});
    }
}
