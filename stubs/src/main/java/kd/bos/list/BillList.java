// Stand-in of the host platform's bill list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public BillList() {
    }

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    /** The row the user acted on (the first selected one), or null. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = list().getCurrentSelectedRowInfo();
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /** Selects every row the list shows now. */
    public void selectAllRows() {
        ((kd.bos.standin.View) view).setSelectedRows(((kd.bos.standin.View) view).listRows());
    }

    /** Every row the list shows now. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((kd.bos.standin.View) view).listRows();
    }

    /** Shows a text in a cell of the list. */
    public void setCellFieldValue(String field, int row, Object value) {
        // In this stub the value only goes to Listeners.log with the field and row, and no cell of
        // the list changes.
        kd.bos.standin.Listeners.log(view, "cell " + field + "[" + row + "]=" + value);
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        kd.bos.standin.Listeners.add(this, "hyperLinkClick", listener);
    }

    public void setFilterParameter(ListFilterParameter parameter) {
    }
}
