/*
 * Saves finish-settlement difference bills and, on request, turns each into one cost adjustment
 * bill. Each adjustment copies the header fields and turns every difference entry into an
 * adjustment entry carrying its diff amount and source ids. The adjustments are then saved
 * together, and each difference entry is pointed back at its adjustment.
 */
package kd.macc.sca.common.costcalc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 完工结算差异单转成本调整单：每张差异单生成一张成本调整单（cal_stdcostdiffbill，业务类型 A），
 * 调整单分录记源差异单内码，差异单分录记调整单内码。
 */
public class Diff2CostAdjust {

    /**
     * 保存差异单；genAdjust 为 "Y" 时生成并保存成本调整单、回写差异单分录的 adjustbill。返回差异单。
     */
    public DynamicObject[] calCostBillService(DynamicObject[] finishDiffBills, String genAdjust) {
        // Null or empty input is returned as is, without saving anything.
        if (finishDiffBills == null || finishDiffBills.length == 0) {
            return finishDiffBills;
        }
        // The difference bills are saved first, before their ids and entry ids are copied into
        // adjustment entries.
        SaveServiceHelper.save(finishDiffBills);
        if (!"Y".equals(genAdjust)) {
            return finishDiffBills;
        }
        List<DynamicObject> adjusts = new ArrayList<>(finishDiffBills.length);
        for (DynamicObject diffBill : finishDiffBills) {
            DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
            // The bill number is the difference bill's number with CA- in front, so X001 gives
            // CA-X001.
            adjust.set("billno", "CA-" + diffBill.getString("billno"));
            adjust.set("org", diffBill.get("org"));
            adjust.set("costaccount", diffBill.get("costaccount"));
            adjust.set("currency", diffBill.get("currency"));
            adjust.set("bookdate", diffBill.get("bookdate"));
            adjust.set("biztype", "A");
            adjust.set("billstatus", "C");
            DynamicObjectCollection adjustRows = adjust.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : diffBill.getDynamicObjectCollection("entryentity")) {
                DynamicObject adjustRow = adjustRows.addNew();
                // The cost object comes from the difference bill header, so every entry of one
                // adjustment carries the same cost object.
                adjustRow.set("costobject", diffBill.get("costobject"));
                adjustRow.set("material", row.get("material"));
                adjustRow.set("subelement", row.get("subelement"));
                adjustRow.set("adjustamt", row.getBigDecimal("diff"));
                adjustRow.set("srcbillid", diffBill.getPkValue());
                adjustRow.set("srcbillentryid", row.getPkValue());
            }
            adjusts.add(adjust);
        }
        SaveServiceHelper.save(adjusts.toArray(new DynamicObject[0]));
        // Pairing by index works because adjusts was filled in the same order as finishDiffBills.
        // adjustbill is only set on the returned objects, and this method does not save them
        // again.
        for (int i = 0; i < finishDiffBills.length; i++) {
            for (DynamicObject row : finishDiffBills[i].getDynamicObjectCollection("entryentity")) {
                row.set("adjustbill", adjusts.get(i).getPkValue());
            }
        }
        return finishDiffBills;
    }
}
