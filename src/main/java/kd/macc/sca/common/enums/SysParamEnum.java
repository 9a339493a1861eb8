/*
 * Holds a single source value; getValue returns the exact string that a bill's source is compared
 * with.
 */
package kd.macc.sca.common.enums;

/**
 * Values of a bill's source ("source") that the standard-cost bills compare against.
 */
public enum SysParamEnum {
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
