/*
 * Holds two result codes; getValue gives "1" for a successful run and "0" for a failed one.
 */
package kd.macc.sca.common.enums;

/**
 * The result of an automatic execution scheme run (sca_schemelog.executeresult).
 */
public enum SchemeExecuteResultEnum {
    SUCCESS("1"),
    FAIL("0");

    private final String value;

    SchemeExecuteResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
