// Stand-in of the host platform's validation error info.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String message, Object pkValue) {
        super(message, pkValue);
    }
}
