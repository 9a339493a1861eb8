// Replacement of the kd.macc.cad module's AI rolling request: written from its callers in kd.macc.sca.
package kd.macc.cad.mservice.ai.dto;

import java.util.List;

import kd.macc.cad.algox.Data.Material;

/** The materials of a simulated cost type to roll up in one batch. */
public class RollingRequest {
    private Long costTypeId;
    private List<Material> materials;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
    }
}
