/*
 * Builds the fixed default dates through one Calendar helper.
 */
package kd.macc.sca.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 有效日期默认值：生效日期 1900-01-01，失效日期 2999-12-31
 */
public class TimeUtils {

    public static Date getDefaultEffectDate() {
        return date(1900, 1, 1);
    }

    public static Date getDeFaultExpDate() {
        return date(2999, 12, 31);
    }

    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, so the result is midnight in the default time zone. Calendar
        // months are zero-based, so date(2999, 12, 31) sets month 11.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
