// Stand-in of the host platform's item click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    /** The operation the item runs; "" for an item that runs none, as the platform gives. */
    public String getOperationKey() {
        return operationKey == null ? "" : operationKey;
    }
}
