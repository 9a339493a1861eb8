// Stand-in of the host platform's report column.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    public ReportColumn() {
    }

    public ReportColumn(String fieldKey) {
        setFieldKey(fieldKey);
    }
}
