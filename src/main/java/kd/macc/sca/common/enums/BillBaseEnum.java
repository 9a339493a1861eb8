/*
 * Holds bill status constants; getValue returns the code stored for each status.
 */
package kd.macc.sca.common.enums;

/**
 * 单据基础枚举
 */
public enum BillBaseEnum {
    /**
     * 单据状态：暂存
     */
    BILL_STATUS_STAGED("A");

    private final String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
