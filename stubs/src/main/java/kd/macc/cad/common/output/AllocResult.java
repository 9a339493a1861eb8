// Replacement of the kd.macc.cad module's AllocResult: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of a material allocation run: success, the reasons by key ("success", "false", "successQty",
 * "useAmountIsEmptyTip"), the detail errors (rows of {bill, reason}), and what the run locked (org, cost
 * accounts, manufacturing orgs). A plain bean, so it goes through JSON and back.
 */
public class AllocResult {

    private boolean success = true;
    private boolean reportContainError;
    private Map<String, String> reasonMap = new HashMap<>();
    private List<String[]> errorList = new ArrayList<>();
    private Long orgId;
    private boolean enableMulFactory;
    private Set<Long> costAccounts = new HashSet<>();
    private Set<Long> manuOrgIds = new HashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap == null ? new HashMap<>() : reasonMap;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean getEnableMulFactory() {
        return enableMulFactory;
    }

    public void setEnableMulFactory(boolean enableMulFactory) {
        this.enableMulFactory = enableMulFactory;
    }

    public Set<Long> getCostAccounts() {
        return costAccounts;
    }

    public void setCostAccounts(Set<Long> costAccounts) {
        this.costAccounts = costAccounts;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }
}
