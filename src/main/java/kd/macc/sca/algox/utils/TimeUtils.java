/*
 * Formats a date with a new SimpleDateFormat on each call, so no formatter instance is shared
 * between threads.
 */
package kd.macc.sca.algox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class TimeUtils {

    /**
     * 按格式输出日期文本，null 日期输出 null
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
