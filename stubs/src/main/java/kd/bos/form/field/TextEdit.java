// Stand-in of the host platform's text edit.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class TextEdit extends FieldEdit {
    public TextEdit() {
    }

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }
}
