/*
 * Holds operation number constants; getValue gives the exact, case-sensitive number string to
 * match against an operation record.
 */
package kd.macc.sca.common.enums;

/**
 * Operation numbers of the automatic execution operations (sca_autoexecoper.number).
 */
public enum EntityOperEnum {
    OPER_SYSIMPORT("SYSIMPORT"),
    OPER_IMPORT("IMPORT");

    private final String value;

    EntityOperEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
