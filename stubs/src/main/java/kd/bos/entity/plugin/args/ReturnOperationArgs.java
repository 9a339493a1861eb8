// Stand-in of the host platform's return operation args.
package kd.bos.entity.plugin.args;

import java.util.EventObject;
import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs extends EventObject {
    private final OperationResult operationResult;

    public ReturnOperationArgs(OperationResult operationResult) {
        super(operationResult);
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
