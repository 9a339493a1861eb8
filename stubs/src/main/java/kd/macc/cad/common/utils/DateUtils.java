// Replacement of the kd.macc.cad module's DateUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.standin.Values;

public class DateUtils {

    /** The effect date that stands for "effective from the start": 1900-01-01. Reads no entity. */
    public static Date getDefaultEffectDate() {
        return Values.toDate("1900-01-01");
    }

    /** The expiry date that stands for "never expires": 2999-12-31. Reads no entity. */
    public static Date getDeFaultExpDate() {
        return Values.toDate("2999-12-31");
    }

    /** The platform's current time. Reads no entity. */
    public static Date getCurrentSystemTime() {
        return TimeServiceHelper.now();
    }

    private static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The date moved by the given number of days, e.g. -7 for a week earlier. Reads no entity. */
    public static Date getLastSeveralDay(Date date, int days) {
        return addDays(date, days);
    }

    /** 00:00:00.000 of the date's day. Reads no entity. */
    public static Date getDayStartTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.999 of the date's day. Reads no entity. */
    public static Date getDayEndTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
