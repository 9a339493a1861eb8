// Stand-in machinery: the platform's must-input check on saving a bill, for the head fields that the form's metadata
// names ("mustinput"); a bill with one of them empty fails the save.
package kd.bos.standin;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        String fields = Forms.form(getEntityKey()).getString("mustinput");
        if (fields == null) {
            return;
        }
        for (ExtendedDataEntity entity : getDataEntities()) {
            for (String field : fields.split(",")) {
                Object value = entity.getDataEntity().get(field.trim());
                if (value == null || "".equals(value)) {
                    addErrorMessage(entity, "请填写“" + field.trim() + "”。");
                }
            }
        }
    }
}
