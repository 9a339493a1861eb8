// Replacement of the kd.macc.cad module's SysParamEnum: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.enums;

/**
 * Values of the cost system parameters (cad_sysparam) and of the bill source they govern: material collection
 * ways (matcollectway, also a bill's source), restore dimension (restoredimension) and restore calculation range
 * (restorecalcrange, a list of inventory bill entity ids).
 */
public enum SysParamEnum {
    COMPTYPE_MANUAL("MANUAL", "手工新增"),
    COMPTYPE_TPLIMPORT("TPLIMPORT", "引入"),
    COMPTYPE_SYSIMPORT("SYSIMPORT", "从内部系统导入"),
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE", "按成本核算对象规则生成"),
    MATCOLLECTWAY_MANUALENTER("MANUALENTER", "手工录入"),
    MATCOLLECTWAY_INNERSYSIMPORT("INNERSYSIMPORT", "内部系统导入"),
    MATCOLLECTWAY_APIINTERFACE("APIINTERFACE", "API接口"),
    RESTOREDIMENSION_ORG("ORG", "核算组织"),
    RESTOREDIMENSION_ORGANDMANUORG("ORGANDMANUORG", "核算组织+生产组织"),
    RESTORECALCRANGE_PURINBILL("im_purinbill", "采购入库单"),
    RESTORECALCRANGE_TRANSDIRBILL("im_transdirbill", "直接调拨单");

    private final String value;
    private final String name;

    SysParamEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The stored value. Reads no entity. */
    public String getValue() {
        return value;
    }

    /** The value's display name. Reads no entity. */
    public String getName() {
        return name;
    }

    /** The constant with the given value, or null when none has it. Reads no entity. */
    public static SysParamEnum getEnumByValue(String value) {
        for (SysParamEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
