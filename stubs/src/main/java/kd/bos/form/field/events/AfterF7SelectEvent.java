// Stand-in of the host platform's after f7 select event.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private final Object selected;

    public AfterF7SelectEvent(Object source, Object selected) {
        super(source);
        this.selected = selected;
    }

    public Object getInputValues() {
        return selected;
    }
}
