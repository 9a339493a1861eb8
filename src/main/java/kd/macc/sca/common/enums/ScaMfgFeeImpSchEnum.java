/*
 * Groups dropdown options by enumName and gives each option a stored value and a localized name.
 * Callers pick a group's options through getEnumName and getValue, and getName turns a stored
 * value back into its display name.
 */
package kd.macc.sca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 制造费用引入方案的下拉取值：引入金额（amount：总账凭证金额字段；localamt：业务单据本位币金额）与录入属性的值类型（valuetype）
 */
public enum ScaMfgFeeImpSchEnum {
    AMOUNT_DEBITLOCAL("amount", "debitlocal", "借方金额（本位币）", "ScaMfgFeeImpSchEnum_0"),
    AMOUNT_CREDITLOCAL("amount", "creditlocal", "贷方金额（本位币）", "ScaMfgFeeImpSchEnum_1"),
    LOCALAMT("localamt", "e_localamt", "应付金额（本位币）", "ScaMfgFeeImpSchEnum_2"),
    VALUETYPE_FIXED("valuetype", "1", "固定值", "ScaMfgFeeImpSchEnum_3"),
    VALUETYPE_MATCH("valuetype", "2", "按来源匹配", "ScaMfgFeeImpSchEnum_4");

    private final String enumName;
    private final String value;
    private final String name;
    private final String resId;

    ScaMfgFeeImpSchEnum(String enumName, String value, String name, String resId) {
        this.enumName = enumName;
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    /**
     * 取值的分组：amount、localamt、valuetype
     */
    public String getEnumName() {
        return enumName;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取名称，未知值返回空串
     */
    public static String getName(String value) {
        // Searches every group at once, so a value resolves to one name only while values stay
        // unique across groups, as they are now. For example, "2" returns 按来源匹配, and null returns
        // the empty string.
        for (ScaMfgFeeImpSchEnum e : values()) {
            if (e.value.equals(value)) {
                return ResManager.loadKDString(e.name, e.resId, "macc-sca-common");
            }
        }
        return "";
    }
}
