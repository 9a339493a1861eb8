// Replacement of the kd.macc.cad module's cost update bill result: written from its callers in kd.macc.sca.
package kd.macc.cad.mservice.ai.dto;

/** The number of the cost update bill made and how many materials it holds. */
public class CostUpdateBillDTO {
    private String billNo;
    private int materialCount;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public int getMaterialCount() {
        return materialCount;
    }

    public void setMaterialCount(int materialCount) {
        this.materialCount = materialCount;
    }
}
