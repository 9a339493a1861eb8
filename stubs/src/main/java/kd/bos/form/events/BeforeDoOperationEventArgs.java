// Stand-in of the host platform's before do operation event args.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private String cancelMessage;
    private final List<String> cancelMessages = new ArrayList<>();
    private ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source) {
        this(source, null);
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public void addCancelMessage(String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
