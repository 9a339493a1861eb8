// Stand-in of the host platform's abstract validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();
    private final Map<Object, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        add(entity, message, level);
    }

    private void add(ExtendedDataEntity entity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo(message, entity == null ? null : entity.getBillPkId());
        info.setLevel(level);
        validateResult.getAllErrorInfo().add(info);
        if (level != ErrorLevel.Warning) {
            errors.computeIfAbsent(entity == null ? null : entity.getDataEntity(), k -> new ArrayList<>()).add(message);
        }
    }

    /** The data entities (by identity) that this validator found an error in. */
    public java.util.Set<Object> failedEntities() {
        java.util.Set<Object> failed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        failed.addAll(errors.keySet());
        return failed;
    }
}
