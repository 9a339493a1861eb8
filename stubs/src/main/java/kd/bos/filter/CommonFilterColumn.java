// Stand-in of the host platform's common filter column.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * This stub ignores the flag; the platform's column records whether it is multi-select.
     */
    public void setMultiSelect(boolean multi) {
    }

    @Override
    public String toString() {
        return fieldName + (caption == null ? "" : " \"" + caption + "\"") + "=" + defaultValues + (comboItems.isEmpty() ? "" : " of " + comboItems);
    }
}
