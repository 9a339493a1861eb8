// Replacement of the kd.macc.cad module's SrcBillEnum: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.enums;

/** Source bills of the manufacturing-fee import schemes, per source system (gl, ap). */
public enum SrcBillEnum {
    GL_VOUCHER("gl", "gl_voucher", "总账凭证"),
    AP_FINAPBILL("ap", "ap_finapbill", "财务应付单"),
    AP_PROCESS("ap", "ap_process", "加工费应付单");

    private final String enumName;
    private final String value;
    private final String name;

    SrcBillEnum(String enumName, String value, String name) {
        this.enumName = enumName;
        this.value = value;
        this.name = name;
    }

    /** The number of the source system (bos_devportal_bizapp number "gl" or "ap"). Reads no entity. */
    public String getEnumName() {
        return enumName;
    }

    /** The source bill's entity id. Reads no entity. */
    public String getValue() {
        return value;
    }

    /** The name of the source bill with the given entity id, or "" when none has it. Reads no entity. */
    public static String getName(String value) {
        for (SrcBillEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return "";
    }
}
