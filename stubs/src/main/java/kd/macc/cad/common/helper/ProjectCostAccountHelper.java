// Replacement of the kd.macc.cad module's ProjectCostAccountHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectCostAccountHelper {

    /**
     * The org's enabled cost accounts as rows with cost_account_id and calpolicy_id, main account first.
     * Reads cal_bd_costaccount (id, calorg, enable, calpolicy, ismainaccount, number).
     */
    public static DynamicObjectCollection getCostAccountListFromCal(Long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.query("cal_bd_costaccount", "id cost_account_id, calpolicy calpolicy_id",
                filter.toArray(), "ismainaccount desc, number asc");
    }
}
