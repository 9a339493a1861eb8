// Replacement of the kd.macc.cad module's ProAllocStdHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProAllocStdHelper {

    /**
     * The bill numbers (comma-separated, "" when none) of the entity's other bills that use the cost
     * account. Reads the given entity, e.g. sca_proallocstd (id, billno, costaccount).
     */
    public static String checkExistProAllocStd(Object costAccountId, Object billId, String entity) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        if (billId != null) {
            filter.and("id", "!=", billId);
        }
        StringJoiner billNos = new StringJoiner(",");
        for (DynamicObject row : QueryServiceHelper.query(entity, "billno", filter.toArray(), "billno")) {
            billNos.add(row.getString("billno"));
        }
        return billNos.toString();
    }
}
