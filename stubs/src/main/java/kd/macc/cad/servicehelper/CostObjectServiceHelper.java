// Replacement of the kd.macc.cad module's CostObjectServiceHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cost objects by system import: each row of an audited production order (pom_mftorder: billno, org (the
 * production org), billstatus C, bizdate; entry treeentryentity: material, costcenter, qty) becomes one cost
 * object of the accounting org (cad_costobject: number billno-seq, name, org, manuorg, costcenter, material,
 * bookdate, srcbill pom_mftorder, srcbillid, srcbillentryid, srcbillnumber, bizstatus A, billstatus C, appnum).
 */
public class CostObjectServiceHelper {

    /**
     * Imports the cost objects of the org's production orders: orders of the given production orgs (of the org
     * itself when none are given), rows of the given cost centres (all when none); an order row that already has
     * a cost object is skipped. Returns a response map whose "successQty" counts the cost objects made.
     */
    public static Object importCostObject(Object importParam, Long orgId, Long costAccountId, List<Long> costCenterIds,
                                          List<Long> manuOrgIds, String appNum, String progressId) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        if (manuOrgIds == null || manuOrgIds.isEmpty()) {
            filter.and("org", "=", orgId);
        } else {
            filter.and("org", "in", manuOrgIds);
        }
        Set<Long> done = existing(orgId);
        List<DynamicObject> made = new ArrayList<>();
        for (DynamicObject order : BusinessDataServiceHelper.load("pom_mftorder", "id", filter.toArray(), "billno")) {
            DynamicObjectCollection rows = order.getDynamicObjectCollection("treeentryentity");
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                long entryId = row.getLong("id");
                DynamicObject costCenter = row.getDynamicObject("costcenter");
                if (done.contains(entryId) || !ImportSupport.inScope(costCenterIds, costCenter == null ? 0L : costCenter.getLong("id"))) {
                    continue;
                }
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject co = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
                co.set("number", order.getString("billno") + "-" + seq);
                co.set("name", material == null ? order.getString("billno") : material.getString("name"));
                co.set("org", ImportSupport.ref("bos_org", orgId));
                co.set("manuorg", order.get("org"));
                co.set("costcenter", costCenter);
                co.set("material", material);
                co.set("bookdate", order.getDate("bizdate"));
                co.set("srcbill", "pom_mftorder");
                co.set("srcbillid", order.getLong("id"));
                co.set("srcbillentryid", entryId);
                co.set("srcbillnumber", order.getString("billno"));
                co.set("bizstatus", "A");
                co.set("billstatus", "C");
                co.set("appnum", appNum);
                made.add(co);
            }
        }
        if (!made.isEmpty()) {
            SaveServiceHelper.save(made.toArray(new DynamicObject[0]));
        }
        return ImportSupport.response(made.size(), "成本核算对象导入%s条。");
    }

    /** The production order rows that already have a cost object of the org. */
    private static Set<Long> existing(Long orgId) {
        Set<Long> ids = new java.util.HashSet<>();
        for (DynamicObject co : QueryServiceHelper.query("cad_costobject", "srcbillentryid", new QFilter[]{new QFilter("org", "=", orgId)})) {
            ids.add(co.getLong("srcbillentryid"));
        }
        return ids;
    }
}
