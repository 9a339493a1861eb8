// Replacement of the kd.macc.cad module's CostChangeRecHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

/** Cost change records (sca_costchangerecord): what changed a cost object's cost, to be confirmed by the calculation. */
public class CostChangeRecHelper {

    /**
     * Writes one unconfirmed change record (bizstatus "A") for each material allocation bill about to be deleted
     * that has a cost object. Reads sca_matalloc (org, costaccount, costobject, manuorg, bizdate, period) and
     * bd_period (begindate); writes sca_costchangerecord (org, costaccount, costobject, manuorg, bizstatus,
     * createtime, sourcebiztime = the bill's bizdate, else its period's begin date, srcbilltype, srcbillid).
     */
    public static void writeCostChangeRecForAllocDel(Set<Long> allocBillIds) {
        if (allocBillIds == null || allocBillIds.isEmpty()) {
            return;
        }
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("sca_matalloc",
                "id, org, costaccount, costobject, manuorg, bizdate, period",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(allocBillIds))})) {
            DynamicObject costObject = bill.getDynamicObject("costobject");
            if (costObject == null) {
                continue;
            }
            Date bizTime = bill.getDate("bizdate");
            if (bizTime == null && bill.getDynamicObject("period") != null) {
                DynamicObject period = Store.row("bd_period", bill.getDynamicObject("period").getPkValue());
                bizTime = period == null ? null : period.getDate("begindate");
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
            record.set("org", bill.get("org"));
            record.set("costaccount", bill.get("costaccount"));
            record.set("costobject", costObject);
            record.set("manuorg", bill.get("manuorg"));
            record.set("bizstatus", "A");
            record.set("createtime", now);
            record.set("sourcebiztime", bizTime == null ? now : bizTime);
            record.set("srcbilltype", "sca_matalloc");
            record.set("srcbillid", bill.getPkValue());
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }
}
