// Stand-in of the host platform's before item click event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends ItemClickEvent {
    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
