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

    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[]{row};
    }

    public void selectRows(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    public void selectRows(int[] rows, int focus) {
        view.getModel().setEntryCurrentRowIndex(key, focus);
    }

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

    public void hideColumn(String column, boolean hide) {
        Listeners.log(view, "column " + key + "." + column + " hidden=" + hide);
    }
}
