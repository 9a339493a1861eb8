// Stand-in of the host platform's hyper link click args.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.hyperLinkClickEvent = source instanceof kd.bos.list.IListView
                ? new BillListHyperLinkClickEvent(((kd.bos.list.IListView) source).getControl("billlistap"), fieldName, rowIndex)
                : new HyperLinkClickEvent(source, fieldName, rowIndex);
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
