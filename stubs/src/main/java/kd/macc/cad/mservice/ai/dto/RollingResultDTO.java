// Replacement of the kd.macc.cad module's AI rolling result: written from its callers in kd.macc.sca.
package kd.macc.cad.mservice.ai.dto;

/** How many materials a rolling batch calculated. */
public class RollingResultDTO {
    private int materialCount;

    public int getMaterialCount() {
        return materialCount;
    }

    public void setMaterialCount(int materialCount) {
        this.materialCount = materialCount;
    }
}
