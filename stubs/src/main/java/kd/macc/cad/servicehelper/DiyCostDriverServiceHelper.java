// Replacement of the kd.macc.cad module's DiyCostDriverServiceHelper: written from its callers in kd.macc.sca, working over the store.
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

public class DiyCostDriverServiceHelper {

    /**
     * Builds a saved custom cost driver bill (the target entity, sca_diycostdriver) from each cost driver source row
     * (cad_costdriversource: org, manuorg, costcenter, costdriver, bookdate; entryentity of benefcostcenter,
     * costobject, entryqty) of the org that is not imported yet (srcbillid), within the given cost centres and
     * production orgs (when given) and dated within the cost account's current period. The bill is not in effect
     * (effectstatus A), its unit is the driver's unit, its qty the rows' sum, its collconfig
     * the scheme it falls under (ImportSupport.stampCollConfig). Answers the message map of MsgUtils.
     */
    public static Map<String, String> importDiyCostDriver(long orgId, long costAccountId, List<Long> costCenters,
                                                          List<Long> manuOrgs, String appNum, String progressId, String entity) {
        QFilter[] filters = ImportSupport.sourceFilters(orgId, costCenters, manuOrgs);
        DynamicObject period = ImportSupport.currentPeriod(costAccountId);
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject src : BusinessDataServiceHelper.load("cad_costdriversource", "id", filters)) {
            if (period != null && !ImportSupport.inPeriod(src.getDate("bookdate"), period)) {
                continue;
            }
            if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("srcbillid", "=", src.getPkValue())})) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
            for (String key : new String[]{"org", "manuorg", "costcenter", "costdriver"}) {
                bill.set(key, src.get(key));
            }
            bill.set("costaccount", costAccount);
            DynamicObject driver = src.getDynamicObject("costdriver");
            bill.set("costbaseunit", driver == null ? null : driver.get("unit"));
            bill.set("appnum", appNum);
            bill.set("effectstatus", "A");
            bill.set("sourcetype", "SYSIMPORT");
            bill.set("srcbillid", src.getPkValue());
            bill.set("billno", "DCD-" + src.getPkValue());
            ImportSupport.stampCollConfig(bill, entity, appNum);
            bill.set("qty", ImportSupport.copyBenefRows(src, bill));
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Map<String, String> responseInfo = new HashMap<>(2);
        MsgUtils.putMsg2Map(bills.isEmpty() ? "warn" : "success",
                bills.isEmpty() ? "没有可导入的成本动因数据。" : String.format("导入成功%s条。", bills.size()), responseInfo);
        return responseInfo;
    }
}
