/*
 * Checks types in a fixed order, so text is judged after trimming and numbers by their value.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 */
public class CadEmptyUtils {

    /**
     * null、空白文本、等于 0 的数值、空数组、空集合、空 Map 视为空
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        // Uses signum, so 0.00 counts as empty whatever its scale.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0d;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        // Any other object, including a non-null reference, counts as not empty.
        return false;
    }
}
