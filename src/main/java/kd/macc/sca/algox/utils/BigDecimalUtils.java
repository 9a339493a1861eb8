/*
 * Lets callers use a possibly null amount in arithmetic by substituting zero.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

/**
 * 金额、数量工具
 */
public class BigDecimalUtils {

    /**
     * null 视为 0
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
