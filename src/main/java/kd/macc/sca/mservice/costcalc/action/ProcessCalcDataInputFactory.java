/*
 * Creates finish-difference bills for process-costing confirmations and passes them on to cost
 * adjustment.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.common.costcalc.Diff2CostAdjust;
import kd.macc.sca.opplugin.calc.FinishDiffBillBuilder;

/**
 * 工序成本法的计算数据
 */
public class ProcessCalcDataInputFactory {

    /**
     * 工序成本法的成本确认单生成完工结算差异单：取来源计算结果工序分录（processentry）中完工差异行（pcdatatype 5）
     * 差异不为 0 的行，按工序生成差异单分录，并转成本调整单。
     */
    public static void costConfirmGenFinishDiff(List<DynamicObject> costConfirms) {
        List<DynamicObject> bills = new ArrayList<>(costConfirms.size());
        for (DynamicObject costConfirm : costConfirms) {
            // Reuses FinishDiffBillBuilder with the process entry and type 5 instead of
            // entryentity and caltype 3. A null bill means there is no nonzero difference, and it
            // is skipped.
            DynamicObject bill = FinishDiffBillBuilder.buildBill(costConfirm, "processentry", "pcdatatype", "5");
            if (bill != null) {
                bill.set("isprocess", Boolean.TRUE);
                bills.add(bill);
            }
        }
        if (bills.isEmpty()) {
            return;
        }
        // Bills go through Diff2CostAdjust first, and the array it returns is what gets saved. An
        // empty list returns before either call.
        DynamicObject[] saved = new Diff2CostAdjust().calCostBillService(bills.toArray(new DynamicObject[0]), "Y");
        SaveServiceHelper.save(saved);
    }
}
