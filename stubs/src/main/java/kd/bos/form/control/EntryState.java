// Stand-in of the host platform's entry state: the client state of an entry grid (its focused column).
package kd.bos.form.control;

public class EntryState {
    private final String focusField;

    public EntryState(String focusField) {
        this.focusField = focusField;
    }

    private int[] selectedRows = new int[0];

    public EntryState(String focusField, int[] selectedRows) {
        this.focusField = focusField;
        this.selectedRows = selectedRows;
    }

    /** The selected rows (a report list's, set by the runner's "select" step with "rows"). */
    public int[] getSelectedRows() {
        return selectedRows;
    }

    public String getFocusField() {
        return focusField;
    }
}
