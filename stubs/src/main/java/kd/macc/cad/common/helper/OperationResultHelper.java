// Replacement of the kd.macc.cad module's OperationResultHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.StringJoiner;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {

    /** The operation's message and every error or validation message, one per line. Reads no entity. */
    public static String errorMsgHandle(OperationResult result) {
        if (result == null) {
            return "";
        }
        StringJoiner joiner = new StringJoiner("\n");
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            joiner.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            joiner.add(info.getMessage());
        }
        return joiner.toString();
    }
}
