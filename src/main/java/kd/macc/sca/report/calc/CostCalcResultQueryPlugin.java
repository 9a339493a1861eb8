/*
 * Builds the cost calculation result report as a DataSet. query filters sca_calcresult by the
 * report filter, then optionally by profit centre and, when the organisation runs multiple
 * factories, by the manufacturing organisations the user may access. It sums entry lines per cost
 * object and left-joins a second sum of pdcurramount, taken from entries with difftype "3", as
 * curupdatediff. It then appends cost-centre and period subtotal rows. Detail and subtotal rows
 * are combined by union, so they must carry the same columns in the same order; seqcol 0, 1 and 2
 * marks detail, cost-centre subtotal and period subtotal rows.
 */
package kd.macc.sca.report.calc;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;

public class CostCalcResultQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * 报表标识：多工厂时按它取有权限的生产组织
	 */
	private final String entityId;

	/**
	 * The default report uses the sca_calcresultrpt entity for the permission lookup; subclasses
	 * pass their own id.
	 */
	public CostCalcResultQueryPlugin() {
		this("sca_calcresultrpt");
	}

	protected CostCalcResultQueryPlugin(String entityId) {
		this.entityId = entityId;
	}

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();

		//是否利润中心科目 也就是是否有利润中心维度
		Object costAccount = CalcRptHelper.getFilterItemValue(filterInfo, "costaccount");
		boolean profitCenterCostAccount = ProfitCenterHelper.isProfitCenterCostAccount((Long) costAccount);
		long profitCenter = filterInfo.getLong("profitcenter");

		QFilter filter = CalcRptHelper.getQFilter(reportQueryParam, true);
		// The profit-centre condition is added only when the cost account has that dimension and a
		// non-zero profit centre is chosen.
		if (profitCenterCostAccount && profitCenter != 0) {
			filter.and("costobject.profitcenter.id", "=", profitCenter);
		}

		//只有开启多工厂才能根据当前用户权限控制，否则查询全部
		long orgId = getQueryParam().getFilter().getLong("org");
		// Without multi-factory the filter stays open to all manufacturing organisations.
		if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
			List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId);
			filter.and("costobject.manuorg", "in", manuOrg);
		}

		ORM orm = ORM.create();
		String algoKey = this.getClass().getName() + ".query";
		String selectFields = getQueryFields();
		DataSet dataSet = orm.queryDataSet(algoKey, "sca_calcresult", selectFields, new QFilter[] { filter });
		// Collapses entry lines to one row per cost object and its grouping keys before the
		// update-difference join.
		dataSet = groupByCostObject(dataSet);

		QFilter fxfilter = CalcRptHelper.getQFilter(reportQueryParam, false);
		// The second query keeps only entries whose difftype equals "3". It repeats the
		// profit-centre condition so both sides of the join cover the same scope.
		fxfilter.and(new QFilter("entryentity.difftype", "=", "3"));
		if (profitCenterCostAccount && profitCenter != 0) {
			fxfilter.and("costobject.profitcenter.id", "=", profitCenter);
		}
		DataSet dataSet_update = QueryServiceHelper.queryDataSet(algoKey,"sca_calcresult","currency AS currencyid,period,costobject,costobject.manuorg AS entrymanuorg,entryentity.pdcurramount AS curupdatediff",new QFilter[]{fxfilter},null);
		// Summed per currency, period, cost object and manufacturing organisation into
		// curupdatediff.
		dataSet_update = dataSet_update.groupBy(new String[]{"currencyid","period","costobject","entrymanuorg"}).sum("curupdatediff").finish();
		//合并两个dataset（按计算对象、期间关联）
		dataSet = dataSet.join(dataSet_update,JoinType.LEFT)
				.on("costobject","costobject")
				.on("period","period")
				.select(dataSet.getRowMeta().getFieldNames(),new String[]{"curupdatediff"})
				.finish();
		DataSet resultSet = getAllDataSet(dataSet);

		return resultSet;
	}

	/**
	 * 功能描述：汇总计算到计算对象
	*/
	private DataSet groupByCostObject(DataSet dataSet) {
		// Every non-amount column is a grouping key, so rows that differ in any of them stay
		// separate, for example two materials under one cost object.
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "currencyid", "period", "periodname", "costaccount", "bizstatus",
				"costcenter", "costcenternumber", "costcentername", "objnumber", "costobject", "entrymanuorg", "material", "auxpty", "unit" });
		GroupbyDataSet sumDataSet = groupbyDataSet.sum("pdstartqty").sum("pdstartamount").sum("pdcurrqty").sum("pdcurramount").sum("pdcompqty")
		                                                           .sum("pdcompanount").sum("pdendqty").sum("pdendamount").sum("totalqty")
		                                                           .sum("totalamount").sum("stdqty").sum("stdamount").sum("diff").sum("totalupdatediff");
		// seqcol 0 tags these as detail rows for the final sort.
		return sumDataSet.finish()
				.select(
						"currencyid, period, periodname, costaccount, costcenter, costcenternumber, costcentername,bizstatus,objnumber, costobject,entrymanuorg,material,auxpty,unit,pdstartqty, pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, pdendqty, pdendamount, totalqty, totalamount, stdqty, stdamount, diff,totalupdatediff,0 AS seqcol");
	}

	/**
	 * 功能描述：加成本中心小计行和期间小计行
	 */
	private DataSet getAllDataSet(DataSet dataSet) {
		String total = ResManager.loadKDString("小计", "CostCalcResultQueryPlugin_0", "macc-sca-form", new Object[0]);
		// Cost-centre subtotals sum only the amount columns, including curupdatediff from the
		// join.
		GroupbyDataSet groupbyCostCenterDataSet = dataSet.groupBy(new String[] { "currencyid", "period", "costcenter" });
		groupbyCostCenterDataSet = groupbyCostCenterDataSet.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount")
				.sum("totalamount").sum("stdamount").sum("diff").sum("totalupdatediff").sum("curupdatediff");
		DataSet costCenterSumDataSet = getgroupbyCostCenterDataSet(groupbyCostCenterDataSet, total);


		GroupbyDataSet groupbyPeriodDataSet = dataSet.groupBy(new String[] { "currencyid", "period" });
		groupbyPeriodDataSet = groupbyPeriodDataSet.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount")
				.sum("totalamount").sum("stdamount").sum("diff").sum("totalupdatediff").sum("curupdatediff");
		DataSet periodSumDataSet = getgroupbyPeriodDataSet(groupbyPeriodDataSet, total);

		// The subtotal selects list the same columns as the detail rows, ending with seqcol and
		// then curupdatediff, which the join left last. Period subtotals carry costcenter 0, so
		// the descending cost-centre sort places them after rows with positive cost-centre ids.
		DataSet unionDataSet = dataSet.union(costCenterSumDataSet).union(periodSumDataSet);
		// seqcol sorts before objnumber, so within a period and cost centre the detail rows come
		// first and the subtotal row follows them.
		return unionDataSet.orderBy(new String[] { "period", "costcenter desc", "seqcol", "objnumber" });
	}

	private DataSet getgroupbyCostCenterDataSet(GroupbyDataSet groupbyCostCenterDataSet, String total) {
		// Cost-centre subtotal: the label goes into costcenternumber, quantities and identifying
		// ids are 0, amounts carry the sums, and seqcol is 1.
		return groupbyCostCenterDataSet.finish().select("currencyid,period,'' AS periodname,0 AS costaccount,costcenter,'" + total
				+ "' AS costcenternumber,'' AS costcentername,'' as bizstatus,'' AS objnumber,0 AS costobject,0 AS entrymanuorg,0 AS material,0 AS auxpty,0 AS unit,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 AS stdqty,stdamount,diff,totalupdatediff,1 AS seqcol,curupdatediff");
	}

	private DataSet getgroupbyPeriodDataSet(GroupbyDataSet groupbyPeriodDataSet, String total) {
		// Period subtotal: the label goes into periodname, costcenter is 0, and seqcol is 2.
		return groupbyPeriodDataSet.finish().select("currencyid,period,'" + total
				+ "' AS periodname,0 AS costaccount,0 AS costcenter,'' AS costcenternumber,'' AS costcentername,'' as bizstatus,'' AS objnumber,0 AS costobject,0 AS entrymanuorg,0 AS material,0 AS auxpty,0 AS unit,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount,0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 AS stdqty, stdamount,diff,totalupdatediff, 2 AS seqcol,curupdatediff");
	}



	private String getQueryFields() {
		// Header fields come from the result bill and the rest from its entryentity lines, where
		// obj is the cost object. The grouping, subtotal and join code refers to these aliases, so
		// renaming one means changing those lists too.
		return "currency AS currencyid,period AS period, period.name AS periodname,costcenter AS costcenter,bizstatus,costaccount,costcenter.number AS costcenternumber,costcenter.name AS costcentername,entryentity.obj.billno objnumber,entryentity.obj AS costobject,costobject.manuorg.id AS entrymanuorg,entryentity.obj.material AS material,entryentity.obj.auxpty AS auxpty,entryentity.obj.material.baseunit AS unit, "
				+ "entryentity.pdstartqty AS pdstartqty," + "entryentity.pdstartamount AS pdstartamount,"
				+ "entryentity.pdcurrqty AS pdcurrqty," + "entryentity.pdcurramount AS pdcurramount,"
				+ "entryentity.pdcompqty AS pdcompqty," + "entryentity.pdcompanount AS pdcompanount,"
				 + "entryentity.pdendqty AS pdendqty," + "entryentity.pdendamount AS pdendamount,"
				+ "entryentity.totalqty AS totalqty," + "entryentity.totalamount AS totalamount,"
				+ "entryentity.stdqty As stdqty,entryentity.stdamount AS stdamount,entryentity.diff AS diff,entryentity.costupdatediffamt AS totalupdatediff";
	}
}
