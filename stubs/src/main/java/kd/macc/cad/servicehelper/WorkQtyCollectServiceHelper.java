// Replacement of the kd.macc.cad module's WorkQtyCollectServiceHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.MsgUtils;

public class WorkQtyCollectServiceHelper {

    /**
     * Builds a saved sca_workqtycollec bill from each work quantity source row (cad_workqtysource: org, costcenter,
     * manuorg, workactivity, bookdate, entryentity of benefcostcenter, costobject, entryqty) of the org booked in the
     * cost account's current period and not imported yet, within the given cost centres and production orgs (when given). The bill's cost driver is the
     * enabled cad_costdriver of its work activity (its unit the bill's unit), its qty the rows' sum, its period the
     * cost account's current one, its collconfig the scheme it falls under (ImportSupport.stampCollConfig). Answers
     * the message map of MsgUtils.
     */
    public static Map<String, String> importWorkQtyCollect(Long orgId, Long costAccountId, List<Long> costCenters,
                                                           List<Long> manuOrgs, String appNum, String progressId) {
        QFilter[] filters = ImportSupport.sourceFilters(orgId, costCenters, manuOrgs);
        DynamicObject period = ImportSupport.currentPeriod(costAccountId);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject src : BusinessDataServiceHelper.load("cad_workqtysource", "id", filters)) {
            if (period != null && !ImportSupport.inPeriod(src.getDate("bookdate"), period)) {
                continue;
            }
            if (QueryServiceHelper.exists("sca_workqtycollec", new QFilter[]{new QFilter("srcbillid", "=", src.getPkValue())})) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_workqtycollec");
            for (String key : new String[]{"org", "costcenter", "manuorg", "workactivity", "bookdate"}) {
                bill.set(key, src.get(key));
            }
            bill.set("costaccount", BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount"));
            bill.set("period", period);
            bill.set("appnum", appNum);
            bill.set("billstatus", "A");
            bill.set("sourcetype", "B");
            bill.set("srcbillid", src.getPkValue());
            bill.set("billno", "WQ-" + src.getPkValue());
            ImportSupport.stampCollConfig(bill, "sca_workqtycollec", appNum);
            DynamicObject workActivity = src.getDynamicObject("workactivity");
            DynamicObject[] drivers = workActivity == null ? new DynamicObject[0] : BusinessDataServiceHelper.load("cad_costdriver", "id",
                    new QFilter[]{new QFilter("workactivity", "=", workActivity.getPkValue()), new QFilter("enable", "=", true)});
            if (drivers.length > 0) {
                bill.set("costdriver", drivers[0]);
                bill.set("baseunit", drivers[0].get("unit"));
            }
            bill.set("qty", ImportSupport.copyBenefRows(src, bill));
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Map<String, String> responseInfo = new HashMap<>(2);
        MsgUtils.putMsg2Map(bills.isEmpty() ? "warn" : "success",
                bills.isEmpty() ? "没有可导入的作业数量。" : String.format("导入成功%s条。", bills.size()), responseInfo);
        return responseInfo;
    }
}
