/*
 * Pairs each allocation type code with a localized name. Callers store the code through getValue
 * and show the name through getName.
 */
package kd.macc.sca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分配类型（allocmold）：A 非生产分配，B 辅助生产分配，C 基本生产分配
 */
public enum ScaAllocEnum {
    NON_PRODUCT_ALLOC("A", "非生产分配", "ScaAllocEnum_0"),
    ASSIST_PRODUCT_ALLOC("B", "辅助生产分配", "ScaAllocEnum_1"),
    BASIC_PRODUCT_ALLOC("C", "基本生产分配", "ScaAllocEnum_2");

    private final String value;
    private final String name;
    private final String resId;

    ScaAllocEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取分配类型名称，未知值返回空串
     */
    public static String getName(String value) {
        for (ScaAllocEnum e : values()) {
            // Compares with e.value.equals, so a null value matches nothing and falls through to
            // the empty string. For example, "B" returns the localized 辅助生产分配.
            if (e.value.equals(value)) {
                return ResManager.loadKDString(e.name, e.resId, "macc-sca-common");
            }
        }
        return "";
    }
}
