// Replacement of the kd.macc.cad module's BigDecimalUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {

    /** The value, or 0 when it is null. Reads no entity. */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
