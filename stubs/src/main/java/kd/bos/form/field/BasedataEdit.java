// Stand-in of the host platform's basedata edit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Listeners;

public class BasedataEdit extends ComboEdit {
    private final List<QFilter> qFilters = new ArrayList<>();

    public BasedataEdit() {
    }

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        Listeners.add(this, "beforeF7Select", listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        Listeners.add(this, "afterF7Select", listener);
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /**
     * This stub's body is empty, so nothing changes, whereas the platform's control turns on
     * multiple selection in its F7 list.
     */
    public void setF7MultipleSelect(boolean multi) {
    }
}
