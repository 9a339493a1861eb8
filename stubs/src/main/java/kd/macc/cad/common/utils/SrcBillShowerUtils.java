// Replacement of the kd.macc.cad module's SrcBillShowerUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class SrcBillShowerUtils {

    /** Opens the source bill of the given entity: one id opens the bill itself, several open its list filtered to them. Reads no entity. */
    public static void showSearchUpBill(IFormView view, String entity, List<?> ids) {
        showSearchUpBillOrList(view, entity, ids, null);
    }

    /**
     * Opens the source bills: one id opens the bill (view mode), several open the entity's list
     * (list form {@code listFormId}, "bos_list" when null) filtered to those ids. Reads no entity.
     */
    public static void showSearchUpBillOrList(IFormView view, String entity, List<?> ids, String listFormId) {
        if (ids == null || ids.isEmpty() || CadEmptyUtils.isEmpty(entity)) {
            return;
        }
        if (ids.size() == 1) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(ids.get(0));
            bill.setStatus(OperationStatus.VIEW);
            bill.setOpenStyle(ShowType.MainNewTabPage);
            view.showForm(bill);
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(listFormId == null ? "bos_list" : listFormId);
        list.setBillFormId(entity);
        list.setListFilterParameter(new ListFilterParameter(new QFilter("id", "in", ids), null));
        list.setOpenStyle(ShowType.MainNewTabPage);
        view.showForm(list);
    }
}
