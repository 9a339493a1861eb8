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

    /** The filter values of the list's filter controls; the runner's common filter values are applied to the rows directly. */
    default kd.bos.entity.filter.ControlFilters getControlFilters() {
        return new kd.bos.entity.filter.ControlFilters();
    }
}
