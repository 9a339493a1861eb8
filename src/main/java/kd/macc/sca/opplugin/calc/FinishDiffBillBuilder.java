/*
 * Turns cost confirmations into unsaved finish-difference bills. build loops over confirmations
 * with entryentity and caltype 3, and buildBill copies the qualifying result rows. setHead fills
 * the header only when rows exist. Nothing here saves; callers persist or adjust the returned
 * bills.
 */
package kd.macc.sca.opplugin.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 由成本确认单生成完工结算差异单（sca_finishdiffbill）：
 * 取确认单来源计算结果（sca_calcresult）中本期完工（caltype 3）差异不为 0 的明细行，一张确认单生成一张差异单。
 */
public class FinishDiffBillBuilder {

    /**
     * 生成差异单要读取的成本确认单字段
     */
    public List<String> getCostConfirmSelectFields() {
        // Returns a new mutable list on each call, so a caller can append fields without affecting
        // other callers.
        return new ArrayList<>(Arrays.asList("billno", "org", "costcenter"));
    }

    /**
     * 生成（未保存的）完工结算差异单；没有差异的确认单不生成
     */
    public List<DynamicObject> build(DynamicObject[] costConfirms) {
        // The result can be shorter than the input, because confirmations without differences add
        // nothing.
        List<DynamicObject> bills = new ArrayList<>(costConfirms.length);
        for (DynamicObject costConfirm : costConfirms) {
            DynamicObject bill = buildBill(costConfirm, "entryentity", "caltype", "3");
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills;
    }

    /**
     * 由确认单的来源计算结果生成（未保存的）差异单：取分录 entryKey 中 typeField 为 typeValue 且差异不为 0 的行；
     * 工序分录（processentry）的行带上工序分录 id。没有差异行时返回 null
     */
    public static DynamicObject buildBill(DynamicObject costConfirm, String entryKey, String typeField, String typeValue) {
        // srcbill is used as the primary key of the calculation result, and a missing result gives
        // null.
        DynamicObject calcResult = BusinessDataServiceHelper.loadSingle(costConfirm.get("srcbill"), "sca_calcresult");
        if (calcResult == null) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : calcResult.getDynamicObjectCollection(entryKey)) {
            // Skips rows of another type and rows whose diff is exactly zero. compareTo ignores
            // scale, so 0.00 also counts as zero.
            if (!typeValue.equals(entry.getString(typeField)) || entry.getBigDecimal("diff").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            DynamicObject row = rows.addNew();
            // Only the process entry carries processentryid, so the id is copied just in that
            // mode.
            if ("processentry".equals(entryKey)) {
                row.set("processentryid", entry.get("processentryid"));
            }
            row.set("element", entry.get("element"));
            row.set("subelement", entry.get("subelement"));
            row.set("material", entry.get("material"));
            row.set("diff", entry.getBigDecimal("diff"));
            row.set("diffqty", entry.getBigDecimal("diffqty"));
        }
        // Empty rows return null, so no header-only bill is built.
        return rows.isEmpty() ? null : setHead(bill, costConfirm);
    }

    /**
     * 差异单表头取自成本确认单：组织、账簿、期间（业务日期为期末）、成本中心、成本对象、币别、来源单据，已审核
     */
    public static DynamicObject setHead(DynamicObject bill, DynamicObject costConfirm) {
        DynamicObject period = costConfirm.getDynamicObject("period");
        // The bill number is derived from the confirmation's number: CC-001 becomes FD-CC-001.
        bill.set("billno", "FD-" + costConfirm.getString("billno"));
        bill.set("org", costConfirm.get("org"));
        bill.set("costaccount", costConfirm.get("costaccount"));
        bill.set("period", period);
        // The book date is the period end date; with no period, both the period and the date stay
        // null.
        bill.set("bookdate", period == null ? null : period.getDate("enddate"));
        bill.set("costcenter", costConfirm.get("costcenter"));
        bill.set("costobject", costConfirm.get("costobject"));
        bill.set("currency", costConfirm.get("currency"));
        bill.set("sourcebill", costConfirm.getPkValue());
        bill.set("offsetdiff", Boolean.FALSE);
        // Status C and offsetdiff false are the same for every generated bill.
        bill.set("billstatus", "C");
        return bill;
    }
}
