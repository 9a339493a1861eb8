// Stand-in of the host platform's bill operation status.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    public int getValue() {
        return ordinal();
    }
}
