// Stand-in of the host platform's string utils.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotNull(String s) {
        return s != null;
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String sep) {
        return kd.bos.util.StringUtils.join(items, sep);
    }

    public static String join(java.util.Collection<?> items, String sep) {
        return kd.bos.util.StringUtils.join(items.toArray(), sep);
    }
}
