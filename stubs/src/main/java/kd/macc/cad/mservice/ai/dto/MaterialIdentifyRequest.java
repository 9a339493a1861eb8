// Replacement of the kd.macc.cad module's AI material identification request: written from its callers in kd.macc.sca.
package kd.macc.cad.mservice.ai.dto;

/** Which simulated cost type to identify the range materials for, and the BOM / manufacturing look-back days. */
public class MaterialIdentifyRequest {
    private Long costTypeId;
    private Integer bomDays;
    private Integer mftDays;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Integer getBomDays() {
        return bomDays;
    }

    public void setBomDays(Integer bomDays) {
        this.bomDays = bomDays;
    }

    public Integer getMftDays() {
        return mftDays;
    }

    public void setMftDays(Integer mftDays) {
        this.mftDays = mftDays;
    }
}
