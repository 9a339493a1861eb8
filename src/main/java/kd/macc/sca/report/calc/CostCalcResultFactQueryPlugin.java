/*
 * Adds the actual-cost differences to the calculation result report. The parent query's rows are
 * left-joined, by cost object and period, to the difference entries. Those entries are pivoted
 * into one column per difference type, for the current period and for the total.
 */
package kd.macc.sca.report.calc;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;

/**
 * 成本核算结果报表（实际成本）取数
 */
public class CostCalcResultFactQueryPlugin extends CostCalcResultQueryPlugin {

	/**
	 * 差异类型：1 订单差异，2 发票差异，4 费用差异，3 成本更新差异
	 */
	private static final String[] DIFF_TYPES = { "1", "2", "4", "3" };
	/**
	 * DIFF_NAMES and TOTAL_NAMES must stay index-aligned with DIFF_TYPES: the type at index i
	 * fills currper_DIFF_NAMES[i] and totalfinish_TOTAL_NAMES[i].
	 */
	private static final String[] DIFF_NAMES = { "orderdiff", "invoicediff", "feediff", "costupdatediff" };
	private static final String[] TOTAL_NAMES = { "orderdiff", "invoicediff", "feediff", "costupdatedif" };

	public CostCalcResultFactQueryPlugin() {
		super("sca_calcresultrpt_fact");
	}

	/**
	 * The calculation result report's rows, each detail row with the differences of its cost
	 * object and period by difference type: the current-period amount (pdcurramount) as
	 * currper_*, the total amount (totalamount) as totalfinish_*. Subtotal rows get none here;
	 * the form plug-in sums them from the detail rows.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
		DataSet dataSet = super.query(reportQueryParam, param);

		// Starts from the report's common filter and keeps only entries of the listed difference
		// types.
		QFilter filter = CalcRptHelper.getQFilter(reportQueryParam, true);
		filter.and("entryentity.difftype", "in", DIFF_TYPES);
		DataSet diffSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query", "sca_calcresult",
				"period,entryentity.obj AS costobject,entryentity.difftype AS difftype,entryentity.pdcurramount AS curramount,entryentity.totalamount AS totalamount",
				new QFilter[] { filter }, null);
		// The first half of diffFields holds the currper_ columns and the second half the
		// totalfinish_ columns. Type "2" sits at index 1 and index 5.
		String[] diffFields = new String[DIFF_TYPES.length * 2];
		StringBuilder select = new StringBuilder("period,costobject");
		for (int i = 0; i < DIFF_TYPES.length; i++) {
			diffFields[i] = "currper_" + DIFF_NAMES[i];
			diffFields[DIFF_TYPES.length + i] = "totalfinish_" + TOTAL_NAMES[i];
			// Each case expression puts the amount in its own type's column and 0 in the others.
			// Summing by period and cost object therefore leaves one row that carries all eight
			// totals.
			select.append(",case when difftype = '").append(DIFF_TYPES[i]).append("' then curramount else 0 end AS ").append(diffFields[i]);
			select.append(",case when difftype = '").append(DIFF_TYPES[i]).append("' then totalamount else 0 end AS ").append(diffFields[DIFF_TYPES.length + i]);
		}
		// Rows with no difference entry find no match in the left join, so their difference
		// columns stay empty rather than 0.
		GroupbyDataSet groupbyDataSet = diffSet.select(select.toString()).groupBy(new String[] { "period", "costobject" });
		for (String diffField : diffFields) {
			groupbyDataSet = groupbyDataSet.sum(diffField);
		}
		// 按计算对象、期间关联；关联后重新排序（同查询插件：小计行在明细行之后）
		return dataSet.join(groupbyDataSet.finish(), JoinType.LEFT)
				.on("costobject", "costobject")
				.on("period", "period")
				.select(dataSet.getRowMeta().getFieldNames(), diffFields)
				.finish()
				.orderBy(new String[] { "period", "costcenter desc", "seqcol", "objnumber" });
	}
}
