/*
 * Checks and runs the allocate, confirm and unconfirm operations of material allocation bills. The
 * validator runs first and adds an error message to each bill whose allocstatus does not fit the
 * operation key. endOperationTransaction then acts on the operation's data entities. Allocation is
 * handed to MatAllocHelper.doAlloc by bill id, and its errors become the operation's result.
 * Confirm and unconfirm switch allocstatus between the helper's confirm and alloc constants and
 * save the bills.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;

/**
 * 材料耗用分配单（sca_matalloc）的分配（op_allocate）、确认（op_confirm）、取消确认（op_unconfirm）
 */
public class MatAllocOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is an anonymous class, so it reads the operation key and data entities of
        // the running operation through the inherited getOperateKey and dataEntities.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                for (ExtendedDataEntity entity : this.dataEntities) {
                    DynamicObject bill = entity.getDataEntity();
                    String status = bill.getString("allocstatus");
                    String billno = bill.getString("billno");
                    // Only the first matching branch adds a message for a bill. Confirm needs the
                    // status to equal ALLOCSTATUS_ALLOC. Allocate refuses only
                    // ALLOCSTATUS_CONFIRM, so a bill in any other status, including one already
                    // allocated, passes allocation again.
                    if ("op_confirm".equals(operateKey) && !MatAllocHelper.ALLOCSTATUS_ALLOC.equals(status)) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("%s未分配或已确认，不能确认。",
                                "MatAllocOpPlugin_0", "macc-sca-form"), billno));
                    } else if ("op_unconfirm".equals(operateKey) && !MatAllocHelper.ALLOCSTATUS_CONFIRM.equals(status)) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("%s未确认，不能取消确认。",
                                "MatAllocOpPlugin_1", "macc-sca-form"), billno));
                    } else if ("op_unconfirm".equals(operateKey) && !bill.getString("vouchernum").trim().isEmpty()) {
                        // Reached only by an unconfirm of a bill that is already confirmed. A
                        // vouchernum that is not blank after trimming blocks the undo.
                        addErrorMessage(entity, String.format(ResManager.loadKDString("%s已生成凭证，不能取消确认。",
                                "MatAllocOpPlugin_2", "macc-sca-form"), billno));
                    } else if ("op_allocate".equals(operateKey) && MatAllocHelper.ALLOCSTATUS_CONFIRM.equals(status)) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("%s已确认，不能分配。",
                                "MatAllocOpPlugin_3", "macc-sca-form"), billno));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        switch (e.getOperationKey()) {
            case "op_allocate":
                // The ids go into a set, so a bill passed twice is sent once. doAlloc works from
                // these ids, not from the loaded entities.
                Set<Long> ids = new HashSet<>();
                for (DynamicObject bill : bills) {
                    ids.add(bill.getLong("id"));
                }
                // Each error array is read as a pair joined with a full-width colon: {"A001", "no
                // data"} becomes "A001：no data".
                List<String[]> errors = MatAllocHelper.doAlloc(ids);
                for (String[] error : errors) {
                    getOperationResult().addErrorInfo(new OperateErrorInfo(error[0] + "：" + error[1], null));
                }
                // The operation fails as soon as doAlloc returns any error, however many bills it
                // allocated.
                getOperationResult().setSuccess(errors.isEmpty());
                break;
            case "op_confirm":
            case "op_unconfirm":
                for (DynamicObject bill : bills) {
                    // Confirm writes ALLOCSTATUS_CONFIRM and unconfirm writes ALLOCSTATUS_ALLOC
                    // back. The validator has already required the opposite status for each bill.
                    bill.set("allocstatus", "op_confirm".equals(e.getOperationKey())
                            ? MatAllocHelper.ALLOCSTATUS_CONFIRM : MatAllocHelper.ALLOCSTATUS_ALLOC);
                }
                // The status change is stored only by this explicit save of the operation's bills.
                SaveServiceHelper.save(bills);
                break;
            default:
                break;
        }
    }
}
