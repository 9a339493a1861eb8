// Stand-in of the host platform's report show parameter.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private kd.bos.entity.report.ReportQueryParam queryParam;

    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public kd.bos.entity.report.ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public void setQueryParam(kd.bos.entity.report.ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
