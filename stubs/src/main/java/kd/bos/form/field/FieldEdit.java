// Stand-in of the host platform's field edit.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.standin.Listeners;

public class FieldEdit extends Control {
    public FieldEdit() {
    }

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        Listeners.log(view, "mustinput " + mustInput + ": " + key);
    }

    /** Whether a plug-in made the field must-input while the form runs. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setEnable(String ignored, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    public String getFieldKey() {
        return key;
    }
}
