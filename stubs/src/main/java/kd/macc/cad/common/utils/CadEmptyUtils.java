// Replacement of the kd.macc.cad module's CadEmptyUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CadEmptyUtils {

    /** Empty means null, a blank text, a number equal to 0, an empty array, collection or map. Reads no entity. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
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
        return false;
    }

    /** Text equality where null equals only null. Reads no entity. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
