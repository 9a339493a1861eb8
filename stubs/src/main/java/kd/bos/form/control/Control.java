// Stand-in of the host platform's control.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.standin.Listeners;

public class Control {
    protected String key;
    protected IFormView view;

    public Control() {
    }

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(String ignored, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    public void addClickListener(ClickListener listener) {
        Listeners.add(this, "click", listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        Listeners.add(this, "itemClick", listener);
    }
}
