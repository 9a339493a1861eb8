// Stand-in of the host platform's i bill view.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    Object getPkId();
}
