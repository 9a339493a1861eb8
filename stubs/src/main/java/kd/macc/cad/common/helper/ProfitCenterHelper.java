// Replacement of the kd.macc.cad module's ProfitCenterHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterHelper {

    /** Whether the accounting org accounts by profit centre: its cost parameters say so. Reads cad_sysparam (actorg, enableprofitcenter). */
    public static boolean isEnableProfitCenter(Long orgId) {
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "enableprofitcenter",
                new QFilter[]{new QFilter("actorg", "=", orgId)})) {
            if (row.getBoolean("enableprofitcenter")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the cost account has the profit-centre dimension. Reads cal_bd_costaccount (id, isprofitcenter). */
    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "isprofitcenter",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        return row != null && row.getBoolean("isprofitcenter");
    }

    /** The profit centres tied to the cost account (its multi-select "profitcenters"). Reads cal_bd_costaccount (id, profitcenters.fbasedataid). */
    public static List<Long> getProfitCenterIdsByCostAccount(Long costAccountId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "profitcenters.fbasedataid profitcenter",
                new QFilter[]{new QFilter("id", "=", costAccountId)})) {
            long id = row.getLong("profitcenter");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
