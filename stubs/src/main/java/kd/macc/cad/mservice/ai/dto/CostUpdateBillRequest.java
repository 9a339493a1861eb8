// Replacement of the kd.macc.cad module's cost update bill request: written from its callers in kd.macc.sca.
package kd.macc.cad.mservice.ai.dto;

import java.util.List;

/** The cost type and the materials of one cost update bill. */
public class CostUpdateBillRequest {
    private Long costTypeId;
    private List<CostUpdateMaterialDTO> materials;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public List<CostUpdateMaterialDTO> getMaterials() {
        return materials;
    }

    public void setMaterials(List<CostUpdateMaterialDTO> materials) {
        this.materials = materials;
    }
}
