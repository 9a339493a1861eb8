/*
 * Builds the cost calculation detail-by-item report from calculation results. query turns the
 * report filter into one QFilter, using the and helper for each optional item. It reads the result
 * entries, optionally joins material groups and groups the rows to the chosen level. It then adds
 * one subtotal row per cost centre and sorts so that each subtotal follows its centre's rows.
 */
package kd.macc.sca.report.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.common.constants.CalcDetailItemRptProp;

/**
 * 成本计算明细分项表取数
 */
public class CalcDetailItemQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Sums the calculation results' detail rows (entries without a difference type: completed
	 * standard and actual quantity, amount, difference) per cost centre and cost object; by
	 * material group as well when the group or the detail is shown, and by material, version,
	 * auxiliary property, resource and cost level when the detail is shown. Each cost centre ends
	 * with a subtotal row; seqcol is 0 for detail rows and 1 for subtotals.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		boolean isShowDetail = filterInfo.getBoolean(CalcDetailItemRptProp.IsShowDetail);
		// Showing the detail forces the group columns as well, because the detail keys are
		// appended after the group keys.
		boolean isShowGroup = isShowDetail || filterInfo.getBoolean("showgroup");

		// The org is always a condition, even when its filter item is empty. The other items are
		// added only when filled.
		QFilter filter = new QFilter("org", "=", CalcRptHelper.getFilterItemValue(filterInfo, CalcDetailItemRptProp.Org));
		and(filter, "costaccount", filterInfo, CalcDetailItemRptProp.CostAccount);
		and(filter, "currency", filterInfo, CalcDetailItemRptProp.Currency);
		and(filter, "period", filterInfo, CalcDetailItemRptProp.Period);
		and(filter, "costcenter", filterInfo, CalcDetailItemRptProp.CostCenter);
		and(filter, "costobject.manuorg", filterInfo, CalcDetailItemRptProp.MANUORG);
		and(filter, "costobject.profitcenter", filterInfo, CalcDetailItemRptProp.ProfitCenter);
		and(filter, "entryentity.obj", filterInfo, CalcDetailItemRptProp.CostObject);
		and(filter, "entryentity.material", filterInfo, "mulgroupmaterial");
		String bizStatus = filterInfo.getString(CalcDetailItemRptProp.BizStatus);
		if (bizStatus != null && !bizStatus.isEmpty()) {
			// bizstatus is a comma-separated list: "A,B" filters bizstatus in [A, B].
			filter.and("bizstatus", "in", Arrays.asList(bizStatus.split(",")));
		}
		// 开启多工厂时只取有权限的生产组织
		long orgId = filterInfo.getLong(CalcDetailItemRptProp.Org);
		if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
			filter.and("costobject.manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_calcdetailitemprt"));
		}

		String algoKey = this.getClass().getName() + ".query";
		// The same algoKey is used again for the group query. The filter keeps only entries whose
		// difftype is null or empty, so difference entries never reach the sums.
		DataSet dataSet = ORM.create().queryDataSet(algoKey, "sca_calcresult",
				"costcenter,entryentity.obj AS costobject,entryentity.material AS material,entryentity.material.name AS materialname,"
						+ "entryentity.material.modelnum AS modelnum,entryentity.material.baseunit AS unit,entryentity.matversion AS matversion,"
						+ "entryentity.auxpty AS auxpty,entryentity.resource AS resource,entryentity.resource.name AS resourcename,"
						+ "entryentity.costlevel AS costlevel,entryentity.stdqty AS stdqty,entryentity.totalqty AS totalqty,"
						+ "entryentity.totalamount AS amount,entryentity.diff AS diff,entryentity.difftype AS difftype",
				new QFilter[] { filter }).filter("difftype is null or difftype = ''");

		// keys grows in order: cost centre and cost object, then the group columns, then the
		// detail columns. Grouping, the subtotal columns and the sort all follow this list.
		List<String> keys = new ArrayList<>(Arrays.asList("costcenter", "costobject"));
		if (isShowGroup) {
			// 物料分类标准下的物料分类；选了物料分类时只取这些分类的物料
			QFilter groupFilter = new QFilter("standard", "=", CalcRptHelper.getFilterItemValue(filterInfo, "materialgrpstd"));
			Object groups = CalcRptHelper.getFilterItemValue(filterInfo, "mulmaterialgroup");
			// Only a non-empty collection counts as a chosen group. In that case the join is
			// inner, so materials outside the chosen groups drop out. Otherwise the join is left,
			// so materials without a group keep null group columns.
			boolean groupChosen = groups instanceof Collection && !((Collection<?>) groups).isEmpty();
			if (groupChosen) {
				groupFilter.and("group", "in", groups);
			}
			DataSet groupSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialgroupdetail",
					"material,group AS materialgroup,group.name AS materialgroupname", new QFilter[] { groupFilter }, null);
			// A material that matches several group rows of the standard yields one row per match,
			// and its amounts count once per group.
			dataSet = dataSet.join(groupSet, groupChosen ? JoinType.INNER : JoinType.LEFT).on("material", "material")
					.select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialgroup", "materialgroupname" }).finish();
			keys.addAll(Arrays.asList("materialgroup", "materialgroupname"));
		}
		if (isShowDetail) {
			keys.addAll(Arrays.asList("material", "materialname", "modelnum", "unit", "matversion", "auxpty", "resource", "resourcename", "costlevel"));
		}
		// The keys set the grain. Without group or detail there is one row per cost centre and
		// cost object. seqcol 0 marks these as detail rows.
		dataSet = dataSet.groupBy(keys.toArray(new String[0])).sum("stdqty").sum("totalqty").sum("amount").sum("diff").finish()
				.select(String.join(",", keys) + ",stdqty,totalqty,amount,diff,0 AS seqcol");

		// 成本中心小计行
		List<String> totalFields = new ArrayList<>();
		for (String key : keys) {
			// Subtotal rows keep costcenter and put null in every other key column. This makes
			// their columns line up one for one with the detail rows in the union.
			totalFields.add("costcenter".equals(key) ? key : "null AS " + key);
		}
		// Subtotals are summed from the detail rows that were already grouped, so they equal the
		// total of the rows shown for that centre.
		DataSet totalSet = dataSet.groupBy(new String[] { "costcenter" }).sum("stdqty").sum("totalqty").sum("amount").sum("diff").finish()
				.select(String.join(",", totalFields) + ",stdqty,totalqty,amount,diff,1 AS seqcol");
		List<String> order = new ArrayList<>(keys);
		// seqcol is placed right after costcenter in the sort. Within a centre, the detail rows
		// (0) come before its subtotal (1), and the other keys only order the detail rows.
		order.add(1, "seqcol");
		return dataSet.union(totalSet).orderBy(order.toArray(new String[0]));
	}

	/**
	 * Adds "field in value" for a non-empty collection and "field = value" for a single value.
	 * Null or an empty collection adds nothing.
	 */
	private static void and(QFilter filter, String field, FilterInfo filterInfo, String key) {
		Object value = CalcRptHelper.getFilterItemValue(filterInfo, key);
		if (value instanceof Collection) {
			if (!((Collection<?>) value).isEmpty()) {
				filter.and(field, "in", value);
			}
		} else if (value != null) {
			filter.and(field, "=", value);
		}
	}
}
