/*
 * Holds legality-check mode constants; getValue gives the code that is stored or compared for each
 * checking mode.
 */
package kd.macc.sca.common.enums;

/**
 * 合法性检查方式
 */
public enum ScaCheckerWayEnum {
    /** 仅检查 */
    CHECKERWAY_ONlY("1"),
    /** 计算前检查 */
    CHECKERWAY_BEFORECALC("2");

    private final String value;

    ScaCheckerWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
