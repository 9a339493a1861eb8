// Stand-in of the host platform's i report view.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    kd.bos.entity.report.ReportQueryParam getQueryParam();

    void refresh();
}
