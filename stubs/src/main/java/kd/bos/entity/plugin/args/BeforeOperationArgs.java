// Stand-in of the host platform's before operation args.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationEventArgs {
    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private String cancelMessage;

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    /**
     * Every entity is returned here; the platform returns only the entities that passed
     * validation.
     */
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getValidExtDataEntities() {
        java.util.List<kd.bos.entity.ExtendedDataEntity> list = new java.util.ArrayList<>();
        for (int i = 0; i < getDataEntities().length; i++) {
            list.add(new kd.bos.entity.ExtendedDataEntity(getDataEntities()[i], i, 0));
        }
        return list;
    }
}
