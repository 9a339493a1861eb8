// Stand-in of the host platform's i report list model.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);

    int getRowCount();

    ReportQueryParam getReportQueryParam();
}
