/*
 * Builds the material allocation report rows in memory. It reads allocation bills with the
 * helper's filters, optionally narrowed to entries of matching usage collection bills. Each bill
 * entry becomes one row of twelve values. The rows are wrapped in a DataSet whose columns are all
 * AnyType.
 */
package kd.macc.sca.report.feealloc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.constants.MatAllocRptParam;
import kd.macc.sca.common.helper.MatAllocRptHelp;

/**
 * 材料耗用分配表的取数：材料耗用分配单（sca_matalloc）按过滤条件（MatAllocRptHelp.getFilters）取分配结果，每个分配分录一行；
 * 指定了材料耗用归集单号、项目或 WBS 时（MatAllocRptHelp.getFiltersTwo），只取这些归集单（sca_matusecollect）分录生成的分配单。
 */
public class MatAllocRptQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * SELECT fields and COLUMNS names match by position in the row array built in query. Adding a
	 * field also needs a column at the same index.
	 */
	private static final String SELECT = "org, billno, matcollectbillno, period.number, costcenter.number, material.number, qty, allocstatus,"
			+ " entryentity.costobejctentry.number, entryentity.material.number, entryentity.qty, entryentity.costobejctentry.srcbillnumber";

	private static final String[] COLUMNS = {"orgnum", "allocbillno", "matcollectbillno", "period", "costcenter", "submaterial", "useqty",
			"allocstatus", "costobject", "material", "allocqty", "probillno"};

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		MatAllocRptParam rptParam = MatAllocRptHelp.getRptParam(queryParam);
		List<QFilter> filters = MatAllocRptHelp.getFilters(rptParam, queryParam.getFilter().getString("entityId"));
		String appNum = queryParam.getFilter().getString("appnum");
		// A missing or empty appnum in the filter is treated as sca.
		filters.add(new QFilter("appnum", "=", appNum == null || appNum.isEmpty() ? "sca" : appNum));
		List<QFilter> useFilters = MatAllocRptHelp.getFiltersTwo(rptParam);
		// 只有组织条件时不按归集单过滤
		if (useFilters.size() > (rptParam.getOrg() == null ? 0 : 1)) {
			List<Object> useEntryIds = new ArrayList<>();
			// useEntity receives the raw appnum, not the defaulted one. Both treat null or empty
			// as sca, so they pick the same app.
			for (DynamicObject row : QueryServiceHelper.query(useEntity(appNum), "entryentity.id entryid",
					useFilters.toArray(new QFilter[0]))) {
				useEntryIds.add(row.get("entryid"));
			}
			// matcollect is compared with the collection entry ids. When no entry matches, the in
			// list is empty.
			filters.add(new QFilter("matcollect", "in", useEntryIds));
		}
		List<Object[]> rows = new ArrayList<>();
		// Rows are sorted by billno. Each result row is one bill entry, so bill-level fields
		// repeat on every entry of the bill.
		for (DynamicObject row : QueryServiceHelper.query("sca_matalloc", SELECT, filters.toArray(new QFilter[0]), "billno")) {
			// org is loaded as a full bos_org object, one load per row, and the report column
			// holds that object.
			rows.add(new Object[]{BusinessDataServiceHelper.loadSingle(row.get("org"), "bos_org"), row.getString("billno"),
					row.getString("matcollectbillno"), row.getString("period.number"), row.getString("costcenter.number"),
					row.getString("material.number"), row.getBigDecimal("qty"), row.getString("allocstatus"),
					row.getString("entryentity.costobejctentry.number"), row.getString("entryentity.material.number"),
					row.getBigDecimal("entryentity.qty"), row.getString("entryentity.costobejctentry.srcbillnumber")});
		}
		// Every column is AnyType, so values keep their Java types: BigDecimal for the quantities
		// and a DynamicObject for orgnum.
		Field[] fields = new Field[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++) {
			fields[i] = new Field(COLUMNS[i], DataType.AnyType);
		}
		Iterator<Object[]> it = rows.iterator();
		return Algo.create(this.getClass().getName()).createDataSet(it, new RowMeta(fields));
	}

	private String useEntity(String appNum) {
		// Only null, empty or sca give the sca entity. Any other appnum reads aca_matusecollect.
		return appNum == null || appNum.isEmpty() || "sca".equals(appNum) ? "sca_matusecollect" : "aca_matusecollect";
	}
}
