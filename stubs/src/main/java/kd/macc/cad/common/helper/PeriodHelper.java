// Replacement of the kd.macc.cad module's PeriodHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

public class PeriodHelper {

    private static final String SYSCTRL = "cal_sysctrlentity";
    private static final String PERIOD = "bd_period";

    /** The cost account's system-control entry row (flat), or null. Reads cal_sysctrlentity (entry.costaccount, entry.startperiod, entry.currentperiod, entry.calpolicy.periodtype). */
    static DynamicObject getSysCtrlRow(Long costAccountId) {
        return QueryServiceHelper.queryOne(SYSCTRL,
                "org, entry.costaccount costaccount, entry.startperiod startperiod, entry.currentperiod currentperiod, entry.calpolicy.periodtype periodtype",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
    }

    private static DynamicObject loadPeriod(Object periodId) {
        if (periodId == null || (periodId instanceof Number && ((Number) periodId).longValue() == 0L)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(periodId, PERIOD);
    }

    /** The cost account's current period as a bd_period object, or null. Reads cal_sysctrlentity (entry.costaccount, entry.currentperiod) and bd_period. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject row = getSysCtrlRow(costAccountId);
        return row == null ? null : loadPeriod(row.get("currentperiod"));
    }

    /** Cost account id to the id of its current period, for the accounts that have one. Reads cal_sysctrlentity (entry.costaccount, entry.currentperiod). */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIds) {
        Map<Long, Long> map = new HashMap<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(SYSCTRL, "entry.costaccount costaccount, entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "in", costAccountIds)})) {
            if (row.getLong("currentperiod") != 0L && costAccountIds.contains(row.getLong("costaccount"))) {
                map.put(row.getLong("costaccount"), row.getLong("currentperiod"));
            }
        }
        return map;
    }

    /**
     * The cost account's current period for an app: the project-cost app "pct" keeps it in
     * pct_costaccountperiod (costaccount, period), the others in cal_sysctrlentity (entry.currentperiod).
     * Reads bd_period too.
     */
    public static DynamicObject getCurrentPeriodByApp(Long costAccountId, String appNum) {
        if ("pct".equals(appNum)) {
            DynamicObject row = QueryServiceHelper.queryOne("pct_costaccountperiod", "period",
                    new QFilter[]{new QFilter("costaccount", "=", costAccountId)});
            return row == null ? null : loadPeriod(row.get("period"));
        }
        return getCurrentPeriod(costAccountId);
    }

    /** The cost account's start (enabling) period as a bd_period object, or null. Reads cal_sysctrlentity (entry.costaccount, entry.startperiod) and bd_period. */
    public static DynamicObject getStartPeriod(Long costAccountId) {
        DynamicObject row = getSysCtrlRow(costAccountId);
        return row == null ? null : loadPeriod(row.get("startperiod"));
    }

    /**
     * An object holding the cost account's "currentperiod" and "startperiod" (bd_period objects, either may
     * be null), or null when the account has no system-control entry. Reads cal_sysctrlentity
     * (entry.costaccount, entry.currentperiod, entry.startperiod) and bd_period.
     */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountId) {
        DynamicObject row = getSysCtrlRow(costAccountId);
        if (row == null) {
            return null;
        }
        DynamicObject result = new DynamicObject(new DynamicObjectType(SYSCTRL));
        result.set("costaccount", costAccountId);
        result.set("currentperiod", loadPeriod(row.get("currentperiod")));
        result.set("startperiod", loadPeriod(row.get("startperiod")));
        return result;
    }

    /**
     * The period just before the given one: of the same period type, the one with the latest begin date
     * before this period's begin date; null when there is none. Reads bd_period (periodtype, begindate).
     */
    public static DynamicObject getPreviousPeriod(Object periodId) {
        DynamicObject period = loadPeriod(periodId);
        if (period == null || period.getDate("begindate") == null) {
            return null;
        }
        QFilter filter = new QFilter("begindate", "<", period.getDate("begindate"));
        Object periodType = period.get("periodtype");
        if (periodType != null) {
            filter.and("periodtype", "=", periodType);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, "id", filter.toArray(), "begindate desc", 1);
        return rows.isEmpty() ? null : loadPeriod(rows.get(0).get("id"));
    }

    /**
     * Orders two periods: by year (periodyear), then number (periodnumber), then begin date; negative when
     * the first is earlier, 0 when the same. Reads the given bd_period objects only.
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2) {
        int c = Integer.compare(period1.getInt("periodyear"), period2.getInt("periodyear"));
        if (c == 0) {
            c = Integer.compare(period1.getInt("periodnumber"), period2.getInt("periodnumber"));
        }
        if (c == 0) {
            Date d1 = period1.getDate("begindate");
            Date d2 = period2.getDate("begindate");
            if (d1 != null && d2 != null) {
                c = d1.compareTo(d2);
            }
        }
        return c;
    }

    /**
     * The period of the cost account's period type (its system-control calculation policy) that contains
     * the date, or null. Reads cal_sysctrlentity (entry.costaccount, entry.calpolicy.periodtype) and
     * bd_period (periodtype, begindate, enddate).
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        if (date == null) {
            return null;
        }
        QFilter filter = new QFilter("begindate", "<=", date);
        filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
        DynamicObject row = getSysCtrlRow(costAccountId);
        if (row != null && row.getLong("periodtype") != 0L) {
            filter.and("periodtype", "=", row.getLong("periodtype"));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(PERIOD, "id", filter.toArray(), "begindate", 1);
        return rows.isEmpty() ? null : loadPeriod(rows.get(0).get("id"));
    }

    /** The period's begin date and the end of its last day, or null when the period is unknown. Reads bd_period (begindate, enddate). */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = loadPeriod(periodId);
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), DateUtils.getDayEndTime(period.getDate("enddate"))};
    }
}
