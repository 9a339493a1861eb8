// Stand-in of the host platform's field controls: every field control of a form is one of these, so that it casts to the edit type its plug-in expects.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class FlexEdit extends MulBasedataEdit {
    public FlexEdit() {
    }

    public FlexEdit(String key, IFormView view) {
        super(key, view);
    }
}
