/*
 * Reads one period's begin and end dates from bd_period. Index 0 holds the start and index 1 the
 * end, the layout FinishCalcHelper relies on.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间工具
 */
public class PeriodHelper {

    /**
     * 期间的开始、结束日期（bd_period begindate、enddate）；期间不存在或缺少日期时返回 null
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        // A null or 0 id returns null without querying.
        if (periodId == null || periodId == 0L) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        // A period missing either date is treated like a missing period, so callers only need to
        // test the array for null.
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }
}
