// Replacement of the kd.macc.cad module's CollectObjectEnum: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.enums;

/** The objects a collection report (cad_colreport, field colobj) is made for. */
public enum CollectObjectEnum {
    MAT_USE("matuse"),
    RESOURCE_USE("resourceuse");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    /** The colobj value of cad_colreport for this object. Reads no entity. */
    public String getObj() {
        return obj;
    }
}
