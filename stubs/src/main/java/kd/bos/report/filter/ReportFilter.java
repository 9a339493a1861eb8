// Stand-in of the host platform's report filter.
package kd.bos.report.filter;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    public ReportFilter() {
    }

    public ReportFilter(String key, IFormView view) {
        super(key, view);
    }

    /** Runs the report's query again with the filter's current values. */
    public void search() {
        kd.bos.standin.Reports.search((kd.bos.standin.View) view);
    }
}
