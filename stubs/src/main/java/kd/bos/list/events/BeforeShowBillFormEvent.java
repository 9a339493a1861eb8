// Stand-in of the host platform's before show bill form event.
package kd.bos.list.events;

import java.util.EventObject;
import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    private final BillShowParameter parameter;

    public BillShowParameter getParameter() {
        return parameter;
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
