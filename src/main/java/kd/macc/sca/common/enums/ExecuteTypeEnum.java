/*
 * Holds a single constant for task-started runs; getValue returns the code written for that
 * execute type.
 */
package kd.macc.sca.common.enums;

/**
 * How an automatic execution scheme was started (sca_schemelog.executetype).
 */
public enum ExecuteTypeEnum {
    EXEC_TASK("1");

    private final String value;

    ExecuteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
