// Replacement of the kd.macc.cad module's SysImpEnum: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.enums;

/** The two ways of importing from the inner systems: add to what is there, or replace it. */
public enum SysImpEnum {
    SYSIMPORT("SYSIMPORT"),
    SYSIMPORTCOVER("SYSIMPORTCOVER");

    private final String value;

    SysImpEnum(String value) {
        this.value = value;
    }

    /** The import mode's value. Reads no entity. */
    public String getValue() {
        return value;
    }
}
