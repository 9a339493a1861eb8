// Stand-in of the host platform's validate result.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
