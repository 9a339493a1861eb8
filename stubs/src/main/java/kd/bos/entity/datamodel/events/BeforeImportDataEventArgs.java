// Stand-in of the host platform's before import data event args.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option = new HashMap<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void setCancelMessage(String message) {
        option.put("cancelMessage", message);
    }

    public void addCancelMessage(String key, String message) {
        option.put("cancelMessage", message);
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
