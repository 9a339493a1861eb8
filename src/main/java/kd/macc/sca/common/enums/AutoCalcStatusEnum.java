/*
 * Maps each listed log status to its stored code, read through getValue; codes not listed here
 * have no constant.
 */
package kd.macc.sca.common.enums;

/**
 * Status of an automatic settlement log row (sca_autocalclog.status); "05" is cancelled.
 */
public enum AutoCalcStatusEnum {
    NOT_EXECUTE("01"),
    FAIL("03"),
    BUSINESS_FAIL("04");

    private final String value;

    AutoCalcStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
