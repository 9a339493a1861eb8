// Replacement of the kd.macc.cad module's MatAllocDataHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

public class MatAllocDataHelper {

    /**
     * Clears the consumption standard (matallocstd, costdriver) of the material allocation bills that are
     * not confirmed, so that the next allocation looks it up again. Reads and writes sca_matalloc and
     * aca_matalloc (id, allocstatus, matallocstd, costdriver).
     */
    public static void setMatAllocStdNull(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (String entity : MatAllocHelper.ALLOC_ENTITIES) {
            QFilter filter = new QFilter("id", "in", ids);
            filter.and("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id, matallocstd, costdriver", filter.toArray());
            for (DynamicObject bill : bills) {
                bill.set("matallocstd", null);
                bill.set("costdriver", null);
            }
            if (bills.length > 0) {
                SaveServiceHelper.save(bills);
            }
        }
    }
}
