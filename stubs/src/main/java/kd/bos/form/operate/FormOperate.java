// Stand-in of the host platform's form operate.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
