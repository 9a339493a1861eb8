// Replacement of the kd.macc.cad module's MatUseServiceHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Types;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Material use collection from the inner systems. The source is the audited material requisition issue bills
 * (im_materialreqoutbill: head billno, org, manuorg, bizdate, billstatus; entry billentry with costcenter, material,
 * matversion, auxpty, qty, warehouse, location, project, costobject) of the org dated in the cost account's current
 * period. Each source bill and cost centre not collected yet gives one audited material use collection
 * (sca_matusecollect, aca_matusecollect for the other apps: billno, org, costaccount, costcenter, manuorg, bizdate,
 * bookdate, collconfig (with collection schemes in use, the scheme it falls under, ImportSupport.stampCollConfig),
 * source SYSIMPORT_OUT, srcbilltype, sourcebillid, appnum, billstatus C; entry entryentity with material,
 * matversion, auxpty, unit, qty, warehouse, location, project, costobject, srcbillentryid). Source rows without a
 * material or with quantity 0 are not collected; they go into the collection report (cad_colreport: billno, org,
 * costaccount, colobj, appnum, createtime; entry entryentity with srcbillno, material, reason).
 */
public class MatUseServiceHelper {

    private static final String SOURCE = "im_materialreqoutbill";

    /**
     * Collects the material use of the cost centres (all of the org when none given) and manufacturing orgs
     * (any when none given). Returns "type" (success, or confirm when some rows failed, with "colReportId"), "msg",
     * "successQty" (bills made) and "changed" ("1" when bills were made).
     */
    public static Map<String, String> importMatUse(String importType, Long orgId, Long costAccountId, List<Long> costCenterIds,
            List<Long> manuOrgIds, String appNum, String entityId, String progressId) {
        Map<String, String> response = new LinkedHashMap<>();
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        Date[] dates = period == null ? null : PeriodHelper.getPeriodStartAndEndTime(period.getLong("id"));
        if (dates == null) {
            response.put("type", "error");
            response.put("msg", ResManager.loadKDString("获取当前期间失败。", "MatUseServiceHelper_0", "macc-cad-common"));
            response.put("successQty", "0");
            return response;
        }
        String target = "sca".equals(appNum) ? "sca_matusecollect" : "aca_matusecollect";
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("bizdate", ">=", dates[0]);
        filter.and("bizdate", "<=", dates[1]);
        if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
            filter.and("manuorg", "in", manuOrgIds);
        }
        // the ids may come from JSON as Integers: compared as numbers, as the store's filter would
        Set<Long> centers = new HashSet<>();
        if (costCenterIds != null) {
            for (Object id : (List<?>) costCenterIds) {
                centers.add(((Number) id).longValue());
            }
        }
        Set<Object> collected = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(target, "entryentity.srcbillentryid srcbillentryid",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("srcbilltype", "=", SOURCE)})) {
            collected.add(row.getLong("srcbillentryid"));
        }
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        DynamicObject srcBillType = new DynamicObject(Types.main("bos_entityobject"), SOURCE);
        srcBillType.set("number", SOURCE);
        List<DynamicObject> bills = new ArrayList<>();
        List<String[]> failures = new ArrayList<>();
        for (DynamicObject src : BusinessDataServiceHelper.load(SOURCE, "id", filter.toArray(), "billno")) {
            Map<Long, DynamicObject> byCenter = new LinkedHashMap<>();
            for (DynamicObject entry : src.getDynamicObjectCollection("billentry")) {
                DynamicObject costCenter = entry.getDynamicObject("costcenter");
                if (collected.contains(entry.getLong("id")) || costCenter == null
                        || (!centers.isEmpty() && !centers.contains(costCenter.getLong("id")))) {
                    continue;
                }
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null || entry.getBigDecimal("qty").signum() == 0) {
                    failures.add(new String[]{src.getString("billno"), material == null ? "" : material.getString("number"),
                            material == null ? ResManager.loadKDString("物料为空。", "MatUseServiceHelper_1", "macc-cad-common")
                                    : ResManager.loadKDString("数量为0。", "MatUseServiceHelper_2", "macc-cad-common")});
                    continue;
                }
                DynamicObject bill = byCenter.computeIfAbsent(costCenter.getLong("id"), k -> {
                    DynamicObject b = BusinessDataServiceHelper.newDynamicObject(target);
                    b.set("billno", src.getString("billno") + "-" + costCenter.getString("number"));
                    b.set("org", src.get("org"));
                    b.set("costaccount", costAccount);
                    b.set("costcenter", costCenter);
                    b.set("manuorg", src.get("manuorg"));
                    b.set("bizdate", src.getDate("bizdate"));
                    b.set("bookdate", src.getDate("bizdate"));
                    b.set("source", "SYSIMPORT_OUT");
                    b.set("srcbilltype", srcBillType);
                    b.set("sourcebillid", src.getLong("id"));
                    b.set("appnum", appNum);
                    b.set("billstatus", "C");
                    if (ImportServiceHelper.isStartCollConfigScheme()) {
                        ImportSupport.stampCollConfig(b, target, appNum);
                    }
                    return b;
                });
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                row.set("seq", bill.getDynamicObjectCollection("entryentity").size());
                row.set("material", material);
                row.set("matversion", entry.get("matversion"));
                row.set("auxpty", entry.get("auxpty"));
                row.set("unit", material.get("baseunit"));
                row.set("qty", entry.getBigDecimal("qty"));
                row.set("warehouse", entry.get("warehouse"));
                row.set("location", entry.get("location"));
                row.set("project", entry.get("project"));
                row.set("costobject", entry.get("costobject"));
                row.set("srcbillentryid", entry.getLong("id"));
            }
            bills.addAll(byCenter.values());
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        response.put("successQty", String.valueOf(bills.size()));
        response.put("changed", bills.isEmpty() ? "0" : "1");
        String done = String.format(ResManager.loadKDString("引入材料耗用归集单%s张。", "MatUseServiceHelper_3", "macc-cad-common"), bills.size());
        if (failures.isEmpty()) {
            response.put("type", "success");
            response.put("msg", done);
            return response;
        }
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        report.set("billno", "COL-" + (QueryServiceHelper.query("cad_colreport", "id", new QFilter[0]).size() + 1));
        report.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        report.set("costaccount", costAccount);
        report.set("colobj", CollectObjectEnum.MAT_USE.getObj());
        report.set("appnum", appNum);
        for (String[] failure : failures) {
            DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
            row.set("srcbillno", failure[0]);
            row.set("material", failure[1]);
            row.set("reason", failure[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        response.put("type", "confirm");
        response.put("colReportId", String.valueOf(report.getPkValue()));
        response.put("msg", done + String.format(ResManager.loadKDString("%s行未引入，是否查看归集报告？", "MatUseServiceHelper_4",
                "macc-cad-common"), failures.size()));
        return response;
    }

    /**
     * Collects the material use of each cost account of the org (maps with costaccountId and manuorg) into the
     * collection bills of the app, as {@link #importMatUse(String, Long, Long, List, List, String, String, String)};
     * returns the summed "successQty" and the last response's other keys.
     */
    public static Map<String, String> importMatUse(Long orgId, List<Map<String, Object>> costAccountList, Object importType,
            String appNum, String entityId) {
        Map<String, String> response = new LinkedHashMap<>();
        int successQty = 0;
        for (Map<String, Object> account : costAccountList) {
            Object manuOrg = account.get("manuorg");
            List<Long> manuOrgIds = new ArrayList<>();
            if (manuOrg instanceof Number && ((Number) manuOrg).longValue() != 0L) {
                manuOrgIds.add(((Number) manuOrg).longValue());
            }
            response = importMatUse(null, orgId, ((Number) account.get("costaccountId")).longValue(), null, manuOrgIds,
                    appNum, entityId, null);
            successQty += Integer.parseInt(response.getOrDefault("successQty", "0"));
        }
        response.put("successQty", String.valueOf(successQty));
        return response;
    }
}
