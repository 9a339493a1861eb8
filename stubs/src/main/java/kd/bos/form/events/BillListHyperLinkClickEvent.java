// Stand-in of the host platform's bill list hyper link click event.
package kd.bos.form.events;

import java.util.EventObject;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    /** The list row whose link was clicked: the list's current selection (the runner selects the clicked row). */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentRow() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = getSource() instanceof kd.bos.list.BillList
                ? ((kd.bos.list.BillList) getSource()).getSelectedRows() : ((kd.bos.list.IListView) getSource()).getSelectedRows();
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
