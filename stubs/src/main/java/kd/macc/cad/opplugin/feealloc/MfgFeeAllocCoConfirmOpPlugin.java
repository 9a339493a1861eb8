// Replacement of the kd.macc.cad module's confirm operation plug-in of the in-centre allocation bill: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.opplugin.feealloc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/** op_confirm of cad_mfgfeeallocco: the bills' allocstatus becomes C (confirmed), and they are stored. */
public class MfgFeeAllocCoConfirmOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
