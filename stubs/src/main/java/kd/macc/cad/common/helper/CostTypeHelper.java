// Replacement of the kd.macc.cad module's CostTypeHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost types (cad_costtype: number, name, type "0" standard / "1" actual, enable, accountcosttype = the
 * accounting cost type a simulated one belongs to) and the cost type of a cost account (cal_bd_costaccount costtype).
 */
public class CostTypeHelper {

    /** The enabled cost types of the type (0 standard, 1 actual). Reads cad_costtype (type, enable, number). */
    public static DynamicObject[] getCostType(int type) {
        QFilter filter = new QFilter("type", "=", String.valueOf(type)).and("enable", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.load("cad_costtype", "id, number, name, type", new QFilter[]{filter}, "number");
    }

    /**
     * The accounting cost type of the org's cost account; null when the account has none or belongs to another
     * org. The flag is the platform's cache switch, of no effect here. Reads cal_bd_costaccount (id, calorg, costtype).
     */
    public static Long getCostTypeByOrgAndCostAccount(Long orgId, Long costAccountId, boolean fromCache) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg, costtype",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (row == null || row.getLong("costtype") == 0L) {
            return null;
        }
        if (orgId != null && orgId != 0L && row.getLong("calorg") != 0L && row.getLong("calorg") != orgId) {
            return null;
        }
        return row.getLong("costtype");
    }

    /** The enabled simulated cost types that belong to the accounting cost type. Reads cad_costtype (accountcosttype, enable, number). */
    public static List<Long> getMnCostByHs(Long hsCostTypeId) {
        List<Long> ids = new ArrayList<>();
        QFilter filter = new QFilter("accountcosttype", "=", hsCostTypeId).and("enable", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id", new QFilter[]{filter}, "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The cost type the cost account uses for the production org: its entry manuorgentry (manuorg, costtype),
     * else the account's costtype; null when neither is set. Reads cal_bd_costaccount (id, calorg, costtype,
     * manuorgentry.manuorg, manuorgentry.costtype).
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        DynamicObject perManuOrg = QueryServiceHelper.queryOne("cal_bd_costaccount", "manuorgentry.costtype costtype",
                new QFilter[]{new QFilter("id", "=", costAccountId).and("manuorgentry.manuorg", "=", manuOrgId)});
        if (perManuOrg != null && perManuOrg.getLong("costtype") != 0L) {
            return perManuOrg.getLong("costtype");
        }
        return getCostTypeByOrgAndCostAccount(orgId, costAccountId, false);
    }
}
