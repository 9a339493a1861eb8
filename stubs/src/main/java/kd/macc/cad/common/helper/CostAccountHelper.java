// Replacement of the kd.macc.cad module's CostAccountHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts (cal_bd_costaccount) as the apps use them: an app starts an org's cost accounts in its start
 * record sca_startstdcost (org, appnum, entryentity.costaccount/isenabled/isinit).
 */
public class CostAccountHelper {

    /**
     * Whether the cost account accounts per production org (multi-factory): its accounting org does (see
     * OrgHelper.isOrgEnableMultiFactory). Reads cal_bd_costaccount (id, calorg).
     */
    public static boolean isEnableMulFactory(Long costAccountId) {
        if (costAccountId == null) {
            return false;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        return row != null && row.getLong("calorg") != 0L && OrgHelper.isOrgEnableMultiFactory(row.getLong("calorg"));
    }

    /** Whether the org accounts per production org in the app: never in "pct", else as OrgHelper.isOrgEnableMultiFactory says. */
    public static boolean isOrgEnableMulFactory(long orgId, String appNum) {
        return !"pct".equals(appNum) && OrgHelper.isOrgEnableMultiFactory(orgId);
    }

    /**
     * The org's cost account for the app: of the accounts started and with initialisation ended, the only one,
     * else the first main account (ismainaccount); null when there is none. Reads sca_startstdcost and
     * cal_bd_costaccount (ismainaccount).
     */
    public static Long getCostAccountByAccoutOrg(long orgId, String appNum) {
        List<Long> ids = startedAccounts(orgId, appNum, true);
        if (ids.size() == 1) {
            return ids.get(0);
        }
        for (Long id : ids) {
            if (isMain(id)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Number to id of the cost accounts with these numbers that the app has started for some org; numbers not
     * found are absent. Reads cal_bd_costaccount (id, number) and sca_startstdcost.
     */
    public static Map<String, Long> getCostAccountByNumber(Set<String> numbers, String appNum) {
        Map<String, Long> result = new HashMap<>();
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        Set<Long> started = new LinkedHashSet<>();
        QFilter startFilter = new QFilter("appnum", "=", appNum).and("entryentity.isenabled", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
                new QFilter[]{startFilter})) {
            started.add(row.getLong("costaccount"));
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id, number",
                new QFilter[]{new QFilter("number", "in", new ArrayList<>(numbers))})) {
            if (started.contains(row.getLong("id"))) {
                result.put(row.getString("number"), row.getLong("id"));
            }
        }
        return result;
    }

    /** The ids of the cost accounts the app has started for the org (and whose initialisation has ended, when asked). */
    private static List<Long> startedAccounts(long orgId, String appNum, boolean initEnded) {
        QFilter filter = new QFilter("org", "=", orgId).and("appnum", "=", appNum)
                .and("entryentity.isenabled", "=", Boolean.TRUE);
        if (initEnded) {
            filter.and("entryentity.isinit", "=", Boolean.TRUE);
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount costaccount",
                new QFilter[]{filter})) {
            if (row.getLong("costaccount") != 0L) {
                ids.add(row.getLong("costaccount"));
            }
        }
        return new ArrayList<>(ids);
    }

    private static boolean isMain(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "ismainaccount",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        return row != null && row.getBoolean("ismainaccount");
    }
}
