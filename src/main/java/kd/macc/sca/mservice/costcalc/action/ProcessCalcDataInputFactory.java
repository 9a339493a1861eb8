package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
            DynamicObject calcResult = BusinessDataServiceHelper.loadSingle(costConfirm.get("srcbill"), "sca_calcresult");
            if (calcResult == null) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : calcResult.getDynamicObjectCollection("processentry")) {
                if (!"5".equals(entry.getString("pcdatatype")) || entry.getBigDecimal("diff").compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                row.set("processentryid", entry.get("processentryid"));
                row.set("element", entry.get("element"));
                row.set("subelement", entry.get("subelement"));
                row.set("material", entry.get("material"));
                row.set("diff", entry.getBigDecimal("diff"));
                row.set("diffqty", entry.getBigDecimal("diffqty"));
            }
            if (rows.isEmpty()) {
                continue;
            }
            FinishDiffBillBuilder.setHead(bill, costConfirm).set("isprocess", Boolean.TRUE);
            bills.add(bill);
        }
        if (bills.isEmpty()) {
            return;
        }
        DynamicObject[] saved = new Diff2CostAdjust().calCostBillService(bills.toArray(new DynamicObject[0]), "Y");
        SaveServiceHelper.save(saved);
    }
}
