// Stand-in of the host platform's i list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentSelectedRowInfo();

    String getBillFormId();

    void refresh();

    void clearSelection();

    Object getFocusRowPkId();

    kd.bos.entity.datamodel.IListModel getListModel();
}
