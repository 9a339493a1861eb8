// Stand-in machinery: the listeners that plug-ins register on a view's controls, and the view's log.
package kd.bos.standin;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public final class Listeners {

    private Listeners() {
    }

    public static void add(Control control, String event, Object listener) {
        add(control.getView(), control.getKey(), event, listener);
    }

    public static void add(IFormView view, String key, String event, Object listener) {
        if (view instanceof View) {
            ((View) view).listen(key, event, listener);
        }
    }

    public static void log(IFormView view, String line) {
        if (view instanceof View) {
            ((View) view).log(line);
        }
    }
}
