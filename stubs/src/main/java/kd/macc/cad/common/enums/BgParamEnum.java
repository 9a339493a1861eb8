// Replacement of the kd.macc.cad module's BgParamEnum: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.enums;

/** Background parameters of the cost module: each has the key it is stored under and the value it has when unset. */
public enum BgParamEnum {
    IS_SHOW_MANUORG("isShowManuorg", "0"),
    DIRECT_MAT_ALLOC("directMatAlloc", "0");

    private final String key;
    private final String defaultValue;

    BgParamEnum(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /** The parameter's key. Reads no entity. */
    public String getKey() {
        return key;
    }

    /** The value the parameter has when it is not set ("0" = off). Reads no entity. */
    public String getDefaultValue() {
        return defaultValue;
    }
}
