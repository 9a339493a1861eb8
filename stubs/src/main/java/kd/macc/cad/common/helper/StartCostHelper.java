// Replacement of the kd.macc.cad module's StartCostHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The cost accounts an app has started for an org live in the start record sca_startstdcost (one per org
 * and app): head org, appnum; entry entryentity with costaccount, isenabled (started) and isinit
 * (initialisation ended).
 */
public class StartCostHelper {

    private static final String START = "sca_startstdcost";

    /** Which rows of the start record count. */
    private enum Use { ENABLED, END_INIT, ENABLED_AND_END_INIT, ENABLED_OR_END_INIT }

    /** Ids of the cost accounts of the orgs started by the app. Reads sca_startstdcost (org, appnum, entryentity.costaccount/isenabled/isinit). */
    private static Set<Long> costAccountIds(Collection<?> orgIds, String appNum, Use use) {
        Set<Long> ids = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return ids;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filters.add(new QFilter("appnum", "=", appNum));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(START,
                "entryentity.costaccount costaccount, entryentity.isenabled isenabled, entryentity.isinit isinit",
                filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            boolean enabled = row.getBoolean("isenabled");
            boolean init = row.getBoolean("isinit");
            boolean take;
            switch (use) {
                case ENABLED:
                    take = enabled;
                    break;
                case END_INIT:
                    take = init;
                    break;
                case ENABLED_AND_END_INIT:
                    take = enabled && init;
                    break;
                default:
                    take = enabled || init;
                    break;
            }
            if (take && row.getLong("costaccount") != 0L) {
                ids.add(row.getLong("costaccount"));
            }
        }
        return ids;
    }

    private static QFilter idIn(Set<Long> ids) {
        return new QFilter("id", "in", ids);
    }

    /**
     * The org's cost accounts started by the app (only those whose initialisation has ended when
     * {@code endInit} is true), as rows with id, number, name, ismainaccount; main account first.
     * Reads sca_startstdcost and cal_bd_costaccount (id, number, name, ismainaccount).
     */
    public static DynamicObjectCollection getCostAccounts(Long orgId, Boolean endInit, String appNum) {
        Set<Long> ids = costAccountIds(Collections.singletonList(orgId), appNum,
                Boolean.TRUE.equals(endInit) ? Use.ENABLED_AND_END_INIT : Use.ENABLED);
        return QueryServiceHelper.query("cal_bd_costaccount", "id, number, name, ismainaccount",
                new QFilter[]{idIn(ids)}, "ismainaccount desc, number asc");
    }

    /** The same cost accounts as getCostAccounts, as combo items (caption the name, value the id). Reads sca_startstdcost and cal_bd_costaccount. */
    public static List<ComboItem> getCostAccountItems(Long orgId, Boolean endInit, String appNum) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : getCostAccounts(orgId, endInit, appNum)) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }

    /** "id in" the org's cost accounts started by the app (and with initialisation ended when {@code endInit} is true). Reads sca_startstdcost. */
    public static QFilter getEnableQfilterByOrg(Long orgId, Boolean endInit, String appNum) {
        return idIn(costAccountIds(Collections.singletonList(orgId), appNum,
                Boolean.TRUE.equals(endInit) ? Use.ENABLED_AND_END_INIT : Use.ENABLED));
    }

    /** "id in" the org's cost accounts started by the app whose initialisation has ended. Reads sca_startstdcost. */
    public static QFilter getEnableEndInitQfilterByOrg(Long orgId, String appNum) {
        return idIn(costAccountIds(Collections.singletonList(orgId), appNum, Use.ENABLED_AND_END_INIT));
    }

    /** "id in" the org's cost accounts whose initialisation has ended for the app. Reads sca_startstdcost (entryentity.isinit). */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        return idIn(costAccountIds(Collections.singletonList(orgId), appNum, Use.END_INIT));
    }

    /** "id in" the org's cost accounts started by the app. Reads sca_startstdcost (entryentity.isenabled). */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        return idIn(costAccountIds(Collections.singletonList(orgId), appNum, Use.ENABLED));
    }

    /** "id in" the orgs' cost accounts started by the app. Reads sca_startstdcost (entryentity.isenabled). */
    public static QFilter getEnabledCostAccountIdsFilter(List<?> orgIds, String appNum) {
        return idIn(costAccountIds(orgIds, appNum, Use.ENABLED));
    }

    /** "id in" the orgs' cost accounts started by the app. Reads sca_startstdcost (entryentity.isenabled). */
    public static QFilter getEnabledFilter(List<?> orgIds, String appNum) {
        return idIn(costAccountIds(orgIds, appNum, Use.ENABLED));
    }

    /** "id in" the orgs' cost accounts the app uses: started or with initialisation ended. Reads sca_startstdcost (entryentity.isenabled, entryentity.isinit). */
    public static QFilter getUseEnabledCostAccountIdsFilter(List<?> orgIds, String appNum) {
        return idIn(costAccountIds(orgIds, appNum, Use.ENABLED_OR_END_INIT));
    }

    /** Whether the cost account's initialisation has ended for the app. Reads sca_startstdcost (appnum, entryentity.costaccount, entryentity.isinit). */
    public static boolean isInit(Long costAccountId, String appNum) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entryentity.costaccount", "=", costAccountId));
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filters.add(new QFilter("appnum", "=", appNum));
        }
        for (DynamicObject row : QueryServiceHelper.query(START, "entryentity.costaccount costaccount, entryentity.isinit isinit",
                filters.toArray(new QFilter[0]))) {
            if (row.getLong("costaccount") == costAccountId && row.getBoolean("isinit")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Periods of the period type set for the org's cost account (its system-control calculation policy);
     * none when the account has no system-control entry. Reads cal_sysctrlentity (org,
     * entry.costaccount, entry.calpolicy.periodtype).
     */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("entry.costaccount", "=", costAccountId);
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.costaccount costaccount, entry.calpolicy.periodtype periodtype", filter.toArray());
        if (row == null || row.getLong("periodtype") == 0L) {
            return new QFilter("id", "=", 0L);
        }
        return new QFilter("periodtype", "=", row.getLong("periodtype"));
    }
}
