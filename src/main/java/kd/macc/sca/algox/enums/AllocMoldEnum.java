/*
 * Maps each allocation type constant to the one-letter code stored in the field; getValue returns
 * that code.
 */
package kd.macc.sca.algox.enums;

/**
 * 分配类型（allocmold）的取值
 */
public enum AllocMoldEnum {
    NON_PRODUCT_ALLOC("A"),
    ASSIST_PRODUCT_ALLOC("B"),
    BASIC_PRODUCT_ALLOC("C");

    private final String value;

    AllocMoldEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
