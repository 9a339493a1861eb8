// Stand-in of the host platform's string utils.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotNull(Object s) {
        return s != null;
    }
}
