// Replacement of the kd.macc.cad module's FactnedOutPutServiceHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Completed output by system import: the audited production receipts (im_mdc_mftmanuinbill: billno, org,
 * billstatus C, bizdate; entry billentry: material, qty, mftorderentryid (the production order row)) dated in
 * the cost account's current period become completed-output bills (cad_factnedoutputbill: billno, org,
 * costaccount, period, bookdate, billstatus C, appnum, srcbill, srcbillid; entry entryentity: costobject (the
 * org's cost object of the order row), material, qty, srcbillentryid).
 */
public class FactnedOutPutServiceHelper {

    /**
     * Imports the receipts of the org (or of the given production orgs) for the cost account's current period;
     * rows without a cost object, of a cost centre outside the given ones, or already brought in for the
     * account are left out. Returns a response map whose "successQty" counts the bills made.
     */
    public static Object importCompletion(Object importParam, Long orgId, Long costAccountId, List<Long> costCenterIds,
                                          List<Long> manuOrgIds, String appNum, String progressId) {
        DynamicObject period = ImportSupport.currentPeriod(costAccountId);
        if (period == null) {
            return ImportSupport.response(0, "完工产量归集导入%s条：成本账簿没有当前期间。");
        }
        QFilter filter = new QFilter("billstatus", "=", "C");
        if (manuOrgIds == null || manuOrgIds.isEmpty()) {
            filter.and("org", "=", orgId);
        } else {
            filter.and("org", "in", manuOrgIds);
        }
        Set<Long> done = ImportSupport.importedEntries("cad_factnedoutputbill", orgId, costAccountId);
        List<DynamicObject> made = new ArrayList<>();
        for (DynamicObject src : BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", filter.toArray(), "billno")) {
            if (!ImportSupport.inPeriod(src.getDate("bizdate"), period)) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
            for (DynamicObject row : src.getDynamicObjectCollection("billentry")) {
                DynamicObject costObject = costObject(orgId, row.getLong("mftorderentryid"));
                if (done.contains(row.getLong("id")) || costObject == null
                        || !ImportSupport.inScope(costCenterIds, costObject.getLong("costcenter.id"))) {
                    continue;
                }
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                entry.set("costobject", costObject);
                entry.set("material", row.get("material"));
                entry.set("qty", row.getBigDecimal("qty"));
                entry.set("srcbillentryid", row.getLong("id"));
            }
            if (bill.getDynamicObjectCollection("entryentity").isEmpty()) {
                continue;
            }
            bill.set("billno", "FO-" + src.getString("billno"));
            bill.set("org", ImportSupport.ref("bos_org", orgId));
            bill.set("costaccount", ImportSupport.ref("cal_bd_costaccount", costAccountId));
            bill.set("period", period);
            bill.set("bookdate", src.getDate("bizdate"));
            bill.set("billstatus", "C");
            bill.set("appnum", appNum);
            bill.set("srcbill", "im_mdc_mftmanuinbill");
            bill.set("srcbillid", src.getLong("id"));
            made.add(bill);
        }
        if (!made.isEmpty()) {
            SaveServiceHelper.save(made.toArray(new DynamicObject[0]));
        }
        return ImportSupport.response(made.size(), "完工产量归集导入%s条。");
    }

    /** The org's cost object made from the production order row, or null. */
    static DynamicObject costObject(Long orgId, long orderEntryId) {
        if (orderEntryId == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cad_costobject", "id",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("srcbillentryid", "=", orderEntryId)});
        return row == null ? null : ImportSupport.ref("cad_costobject", row.getLong("id"));
    }
}
