// Stand-in of the host platform's base show parameter.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /**
     * Empty body: the value is dropped, unlike the platform's parameter, which keeps it.
     */
    public void setBillStatusValue(int billStatus) {
    }

    @Override
    public String toString() {
        return super.toString() + (pkId == null ? "" : " id=" + pkId);
    }
}
