// Stand-in of the host platform's save.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
