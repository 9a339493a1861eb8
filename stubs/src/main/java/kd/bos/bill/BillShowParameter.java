// Stand-in of the host platform's bill show parameter.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    /** The bill status the form was opened with: ADDNEW for a new bill, EDIT or VIEW for an existing one. */
    public Integer getBillStatusValue() {
        OperationStatus status = getStatus();
        BillOperationStatus billStatus = status == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW
                : status == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.EDIT;
        return billStatus.getValue();
    }
}
