// Replacement of the kd.macc.cad module's FillBatchHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** Batch fill of entry columns. */
public class FillBatchHelper {

    /** Copies the fields' values of the entry's current row into every row below it. Reads no entity. */
    public static void batchFill(IFormView view, String entryKey, String[] fields) {
        IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex(entryKey);
        int count = model.getEntryRowCount(entryKey);
        if (row < 0 || row >= count) {
            view.showTipNotification(ResManager.loadKDString("请选择需要批量填充的分录行。", "FillBatchHelper_0", "macc-cad-common"));
            return;
        }
        for (String field : fields) {
            Object value = model.getValue(field, row);
            for (int i = row + 1; i < count; i++) {
                model.setValue(field, value, i);
            }
        }
    }
}
