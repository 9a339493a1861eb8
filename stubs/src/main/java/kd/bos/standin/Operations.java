// Stand-in machinery: an operation as the platform runs it: its plug-ins (from the forms' metadata) in the
// platform's order, its validators (entities with errors drop out), then the operation's own effect.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;

/**
 * Runs an operation in a fixed sequence: onPreparePropertys, onAddValidators, then the validators,
 * then beforeExecuteOperationTransaction, beginOperationTransaction, the effect,
 * endOperationTransaction, afterExecuteOperationTransaction and onReturnOperation. A must-input
 * check runs first, then the plug-ins' validators, then the metadata's. Each validator sees only
 * the bills that no earlier one failed. The result fails when every bill failed or a plug-in
 * cancelled. It also fails when any single bill was dropped. Any RuntimeException restores the
 * store snapshot taken at the start. A KDException becomes a failed result, and any other
 * exception is rethrown.
 */
public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String entity, String operateKey, DynamicObject[] objs, OperateOption option) {
        return execute(entity, operateKey, objs, option, List.of());
    }

    /** An operation of a form whose plug-ins made the given fields must-input: save and submit check them first. */
    public static OperationResult execute(String entity, String operateKey, DynamicObject[] objs, OperateOption option, List<String> mustInputs) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = Forms.create(Forms.operation(entity, operateKey, "plugins"));
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setOption(option);
            p.setOperateKey(operateKey);
            p.setBillEntityType(Types.main(entity));
            p.setOperationResult(result);
        }
        Map<String, Map<Object, DynamicObject>> stored = Store.snapshot();
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(operateKey);
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(operateKey, objs);
            plugins.forEach(p -> p.onAddValidators(addValidators));
            List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
            if (!mustInputs.isEmpty() && ("save".equals(type(entity, operateKey)) || "submit".equals(type(entity, operateKey)))) {
                validators.add(0, new MustInputValidator(mustInputs));
            }
            validators.addAll(Forms.create(Forms.operation(entity, operateKey, "validators")));
            List<DynamicObject> valid = new ArrayList<>(List.of(objs));
            for (AbstractValidator v : validators) {
                ExtendedDataEntity[] ext = new ExtendedDataEntity[valid.size()];
                for (int i = 0; i < ext.length; i++) {
                    ext[i] = new ExtendedDataEntity(valid.get(i), i, 0);
                }
                v.setDataEntities(ext);
                v.setOperateKey(operateKey);
                v.setEntityKey(entity);
                v.setOption(option);
                v.validate();
                if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().getValidateErrors().add(v.getValidateResult());
                }
                Set<Object> failed = v.failedEntities();
                valid.removeIf(failed::contains);
            }
            boolean anyFailed = valid.size() < objs.length;
            if (valid.isEmpty() && objs.length > 0) {
                result.setSuccess(false);
                return result;
            }
            DynamicObject[] data = valid.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(operateKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            data = before.getDataEntities();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            effect(entity, operateKey, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, data);
            plugins.forEach(p -> p.endOperationTransaction(end));
            for (DynamicObject obj : data) {
                result.getSuccessPkIds().add(obj.getPkValue());
                result.getBillNos().put(obj.getPkValue(), obj.getString("billno"));
            }
            AfterOperationArgs after = new AfterOperationArgs(operateKey, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            ReturnOperationArgs ret = new ReturnOperationArgs(result);
            plugins.forEach(p -> p.onReturnOperation(ret));
            result.setSuccess(result.isSuccess() && !anyFailed);
        } catch (RuntimeException e) {
            // the operation's transaction rolls back: the store is as it was before the operation
            Store.restore(stored);
            if (!(e instanceof KDException)) {
                throw e;
            }
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.addErrorInfo(new OperateErrorInfo(e.getMessage(), null));
        }
        return result;
    }

    /** The platform effect an operation has: its "type" in the forms' metadata, else its key. */
    private static String type(String entity, String operateKey) {
        return Forms.form(entity).getJSONObject("operations") != null
                && Forms.form(entity).getJSONObject("operations").getJSONObject(operateKey) != null
                && Forms.form(entity).getJSONObject("operations").getJSONObject(operateKey).getString("type") != null
                ? Forms.form(entity).getJSONObject("operations").getJSONObject(operateKey).getString("type") : operateKey;
    }

    /** The operation's own effect: save stores, delete removes, submit / audit / unaudit set the bill status. */
    private static void effect(String entity, String operateKey, DynamicObject[] data) {
        for (DynamicObject obj : data) {
            switch (type(entity, operateKey)) {
                case "save":
                    if (obj.getString("billstatus").isEmpty()) {
                        obj.set("billstatus", "A");
                    }
                    Store.save(obj);
                    break;
                case "submit":
                    obj.set("billstatus", "B");
                    Store.save(obj);
                    break;
                case "audit":
                    obj.set("billstatus", "C");
                    Store.save(obj);
                    break;
                case "unaudit":
                    obj.set("billstatus", "A");
                    Store.save(obj);
                    break;
                case "delete":
                    Store.delete(entity, obj.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }
}
