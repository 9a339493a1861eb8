// Replacement of the kd.macc.cad module's ResourceUseServiceHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;

public class ResourceUseServiceHelper {

    private static final String SOURCE = "sfc_processreportbill";

    /**
     * Builds a saved sca_resourceuse bill from each process report (sfc_processreportbill: org, manuorg, costcenter,
     * resource, bizdate; entryentity of costobject, facthour, workhour, factuse, factbatch) of the org whose bizdate
     * falls within the cost account's current period, within the given cost centres and production orgs (when
     * given). A report already brought in (srcbillid) is skipped, except with impType SYSIMPORTCOVER, which deletes
     * its unaudited bill and builds it again. With collection schemes in use, a bill's collconfig is the scheme it
     * falls under (ImportSupport.stampCollConfig). Each run is recorded as a collection report (cad_colreport: org,
     * costaccount, colobj, appnum, successqty); the answer asks whether to show it (type confirm, colReportId).
     */
    public static Map<String, String> importResourceUse(String impType, Long orgId, Long costAccountId, List<Long> costCenters,
                                                        List<Long> manuOrgs, String appNum, String progressId) {
        QFilter[] filters = ImportSupport.sourceFilters(orgId, costCenters, manuOrgs);
        boolean cover = SysImpEnum.SYSIMPORTCOVER.getValue().equals(impType);
        DynamicObject period = ImportSupport.currentPeriod(costAccountId);
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        List<DynamicObject> bills = new ArrayList<>();
        int skipped = 0;
        for (DynamicObject src : BusinessDataServiceHelper.load(SOURCE, "id", filters)) {
            if (period != null && !ImportSupport.inPeriod(src.getDate("bizdate"), period)) {
                continue;
            }
            QFilter done = new QFilter("srcbillid", "=", src.getPkValue());
            if (QueryServiceHelper.exists("sca_resourceuse", done.toArray())) {
                if (!cover || QueryServiceHelper.exists("sca_resourceuse", new QFilter[]{done, new QFilter("billstatus", "=", "C")})) {
                    skipped++;
                    continue;
                }
                DeleteServiceHelper.delete("sca_resourceuse", done.toArray());
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_resourceuse");
            for (String key : new String[]{"org", "manuorg", "costcenter", "resource", "bizdate"}) {
                bill.set(key, src.get(key));
            }
            bill.set("costaccount", costAccount);
            bill.set("bookdate", src.get("bizdate"));
            bill.set("pricedate", src.get("bizdate"));
            bill.set("appnum", appNum);
            bill.set("billstatus", "A");
            bill.set("source", "SYSIMPORT");
            bill.set("srcbillid", src.getPkValue());
            bill.set("billno", "RU-" + src.getPkValue());
            if (ImportServiceHelper.isStartCollConfigScheme()) {
                ImportSupport.stampCollConfig(bill, "sca_resourceuse", appNum);
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject srcRow : src.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = rows.addNew();
                for (String key : new String[]{"costobject", "facthour", "workhour", "factuse", "factbatch"}) {
                    row.set(key, srcRow.get(key));
                }
                DynamicObject costObject = srcRow.getDynamicObject("costobject");
                row.set("material", costObject == null ? null : costObject.get("material"));
                row.set("auxpty", costObject == null ? null : costObject.get("auxpty"));
            }
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        report.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        report.set("costaccount", costAccount);
        report.set("colobj", CollectObjectEnum.RESOURCE_USE.getObj());
        report.set("appnum", appNum);
        report.set("successqty", bills.size());
        report.set("skipqty", skipped);
        SaveServiceHelper.save(new DynamicObject[]{report});
        Map<String, String> responseInfo = new HashMap<>(4);
        responseInfo.put("type", "confirm");
        responseInfo.put("msg", String.format("导入成功%s条，跳过%s条，是否查看归集报告？", bills.size(), skipped));
        responseInfo.put("colReportId", String.valueOf(report.getPkValue()));
        return responseInfo;
    }
}
