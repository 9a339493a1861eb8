// Stand-in of the host platform's import data event args.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private boolean cancel;
    private final java.util.List<String> cancelMessages = new java.util.ArrayList<>();

    public void addCancelMessage(int rowIndex, int colIndex, String message) {
        cancelMessages.add(message);
    }

    public java.util.List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
