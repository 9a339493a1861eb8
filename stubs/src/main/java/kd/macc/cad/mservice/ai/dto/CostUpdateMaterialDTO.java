// Replacement of the kd.macc.cad module's cost update material: written from its callers in kd.macc.sca.
package kd.macc.cad.mservice.ai.dto;

/** A material (and auxiliary property) to put on a cost update bill. */
public class CostUpdateMaterialDTO {
    private long materialId;
    private long auxPropId;

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getAuxPropId() {
        return auxPropId;
    }

    public void setAuxPropId(long auxPropId) {
        this.auxPropId = auxPropId;
    }
}
