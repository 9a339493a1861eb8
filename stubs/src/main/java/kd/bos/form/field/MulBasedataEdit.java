// Stand-in of the host platform's mul basedata edit.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
    }

    public MulBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
