// Replacement of the kd.macc.cad module's ExecuteResult: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.output;

import java.util.LinkedHashMap;
import java.util.Map;

/** The result of an import or allocation run: its count of bills made and its messages. */
public class ExecuteResult {
    private boolean success = true;
    private int successQty;
    private Map<String, String> successInfo = new LinkedHashMap<>();
    private Map<String, String> falseInfo = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSuccessQty() {
        return successQty;
    }

    public void setSuccessQty(int successQty) {
        this.successQty = successQty;
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }
}
