// Stand-in machinery: the platform's must-input check on saving a bill, for the fields that the form's metadata names
// ("mustinput") or that the form's plug-ins made must-input; a bill with one of them empty fails the operation.
package kd.bos.standin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MustInputValidator extends AbstractValidator {

    private final List<String> mustInputs;

    public MustInputValidator() {
        this(null);
    }

    /** The check of the fields given (null: those of the metadata). */
    public MustInputValidator(List<String> mustInputs) {
        this.mustInputs = mustInputs;
    }

    @Override
    public void validate() {
        String fields = mustInputs == null ? Forms.form(getEntityKey()).getString("mustinput") : String.join(",", mustInputs);
        if (fields == null) {
            return;
        }
        for (ExtendedDataEntity entity : getDataEntities()) {
            for (String field : fields.split(",")) {
                // a field of an entry is checked on each of its rows
                String entry = Forms.entryOf(getEntityKey(), field.trim());
                for (DynamicObject row : entry == null ? List.of(entity.getDataEntity()) : entity.getDataEntity().getDynamicObjectCollection(entry)) {
                    Object value = row.get(field.trim());
                    if (value == null || "".equals(value)) {
                        addErrorMessage(entity, "请填写“" + field.trim() + "”。");
                    }
                }
            }
        }
    }
}
