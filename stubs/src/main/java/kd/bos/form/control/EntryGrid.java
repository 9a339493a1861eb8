// Stand-in of the host platform's entry grid.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.standin.Listeners;

public class EntryGrid extends Control {
    public EntryGrid() {
    }

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public java.math.BigDecimal getSum(String column) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (kd.bos.dataentity.entity.DynamicObject row : view.getModel().getEntryEntity(key)) {
            sum = sum.add(row.getBigDecimal(column));
        }
        return sum;
    }

    public int[] getSelectRows() {
        int[] rows = ((kd.bos.standin.View) view).entrySelection(key);
        if (rows != null) {
            return rows;
        }
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[]{row};
    }

    public void selectRows(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    /**
     * Only focus becomes the current row here and rows is ignored, while the platform's grid
     * selects every given row.
     */
    public void selectRows(int[] rows, int focus) {
        view.getModel().setEntryCurrentRowIndex(key, focus);
    }

    /**
     * Only logs the change; the platform's grid applies the property to the column itself.
     */
    public void setColumnProperty(String column, String property, Object value) {
        Listeners.log(view, "column " + key + "." + column + " " + property + "=" + value);
    }

    public void setMustInput(String column, boolean mustInput) {
        Listeners.log(view, "mustinput " + mustInput + ": " + key + "." + column);
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        Listeners.add(this, "rowClick", listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        Listeners.add(this, "hyperLinkClick", listener);
    }

    /** The grid's state: its focused column, set by the runner's "focus" step. */
    public EntryState getEntryState() {
        return new EntryState(((kd.bos.standin.View) view).focusField(key));
    }

    public void hideColumn(String column, boolean hide) {
        Listeners.log(view, "column " + key + "." + column + " hidden=" + hide);
    }
}
