// Replacement of the kd.macc.cad module's CollectRangeHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

/** Upgrades old collection bills that were saved without a cost account. */
public class CollectRangeHelper {

    /** Gives the org's bills of the entity that have no cost account this cost account: writes &lt;entity&gt; costaccount where org = orgId and costaccount is empty. */
    public static void assignCostAccount(long orgId, long costAccountId, String entityId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("costaccount", "is null"));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "id, costaccount", new QFilter[]{filter});
        if (bills.length == 0) {
            return;
        }
        DynamicObject costAccount = Store.row("cal_bd_costaccount", costAccountId);
        for (DynamicObject bill : bills) {
            bill.set("costaccount", costAccount);
        }
        SaveServiceHelper.save(bills);
    }
}
