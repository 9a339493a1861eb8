// Stand-in of the host platform's validate result collection.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<kd.bos.entity.operate.result.IOperateInfo> getAllErrorInfo() {
        List<kd.bos.entity.operate.result.IOperateInfo> all = new ArrayList<>();
        validateErrors.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        return getErrorCount() == 0;
    }
}
