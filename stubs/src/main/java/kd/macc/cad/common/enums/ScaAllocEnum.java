// Replacement of the kd.macc.cad module's ScaAllocEnum: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.enums;

/**
 * Allocation values of the standard-cost allocation bills: the allocation type (allocmold: A non-production,
 * B assist production, C basic production) and the material allocation status (allocstatus).
 */
public enum ScaAllocEnum {
    NON_PRODUCT_ALLOC("A", "非生产分配"),
    ASSIST_PRODUCT_ALLOC("B", "辅助生产分配"),
    BASIC_PRODUCT_ALLOC("C", "基本生产分配"),
    ALLOCSTATUS_ALLOC("B", "已分配"),
    ALLOCSTATUS_CONFIRM("C", "已确认");

    private final String value;
    private final String name;

    ScaAllocEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The stored value. Reads no entity. */
    public String getValue() {
        return value;
    }

    /** The name of the allocation type (allocmold) with the given value, or "" when none has it. Reads no entity. */
    public static String getName(String value) {
        for (ScaAllocEnum e : new ScaAllocEnum[]{NON_PRODUCT_ALLOC, ASSIST_PRODUCT_ALLOC, BASIC_PRODUCT_ALLOC}) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return "";
    }
}
