// Replacement of the kd.macc.cad module's SchemeLogSubDetail: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.dto;

/** The count of one org / cost centre / cost account within a scheme log line. */
public class SchemeLogSubDetail {
    private final Long orgId;
    private final Long costCenterId;
    private final Long costAccountId;
    private final int successqty;

    public SchemeLogSubDetail(Long orgId, Long costCenterId, Long costAccountId, int successqty) {
        this.orgId = orgId;
        this.costCenterId = costCenterId;
        this.costAccountId = costAccountId;
        this.successqty = successqty;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public int getSuccessqty() {
        return successqty;
    }
}
