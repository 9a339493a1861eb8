// Stand-in of the host platform's report list.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.standin.View;

public class ReportList extends Control {
    public ReportList() {
    }

    public ReportList(String key, IFormView view) {
        super(key, view);
    }

    /** The rows the report shows now. */
    public IReportListModel getReportModel() {
        View v = (View) view;
        return new IReportListModel() {
            public DynamicObject getRowData(int row) {
                return v.reportRows().get(row);
            }

            public int getRowCount() {
                return v.reportRows().size();
            }

            public ReportQueryParam getReportQueryParam() {
                return v.getQueryParam();
            }
        };
    }

    /** The grid's state: the rows selected by the runner's "select" step with "rows". */
    public kd.bos.form.control.EntryState getEntryState() {
        return new kd.bos.form.control.EntryState(null, ((View) view).reportSelection());
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        kd.bos.standin.Listeners.add(this, "hyperLinkClick", listener);
    }
}
