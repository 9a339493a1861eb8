// Stand-in of the host platform's combo edit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.standin.Listeners;

public class ComboEdit extends TextEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit() {
    }

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
        Listeners.log(view, "combo " + key + ": " + items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
