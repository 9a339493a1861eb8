// Replacement of the kd.macc.cad module's calculation Material: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.algox.Data;

/** A material (and its auxiliary property) given to a cost roll-up. */
public class Material {
    private long materialId;
    private long materialAuxPropId;

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }
}
