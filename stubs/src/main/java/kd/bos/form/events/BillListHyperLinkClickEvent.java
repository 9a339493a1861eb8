// Stand-in of the host platform's bill list hyper link click event.
package kd.bos.form.events;

import java.util.EventObject;

public class BillListHyperLinkClickEvent extends HyperLinkClickArgs {
    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
