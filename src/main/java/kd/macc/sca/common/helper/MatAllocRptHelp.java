/*
 * Turns a report query into query filters for the material cost allocation report. getRptParam
 * copies the filter form values into a MatAllocRptParam. getFilters and getFiltersTwo then build
 * QFilter lists from that holder for two kinds of data: getFilters covers the allocation rows, and
 * getFiltersTwo covers bills selected by bill number. Each criterion adds a filter only when its
 * value is present, so an empty form yields an empty list.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.constants.MatAllocRptParam;

/**
 * @category 材料成本分配表
 */
public class MatAllocRptHelp {
	/**
	 * Copies each value by its form key; nothing is checked here, so a blank field leaves the
	 * matching holder field null.
	 */
	public static MatAllocRptParam getRptParam(ReportQueryParam param) {
		FilterInfo filter = param.getFilter();
		MatAllocRptParam rptParam = new MatAllocRptParam();

		// These keys must match the field names on the report's filter form; a renamed form field
		// would silently read as null.
		rptParam.setOrg(filter.getDynamicObject("org"));
		rptParam.setCostaccount(filter.getDynamicObject("costaccount"));// 核算体系
		rptParam.setCurrency(filter.getDynamicObject("currency"));// 币别
		rptParam.setBeginperiod(filter.getDynamicObject("beginperiod"));// 起始
		rptParam.setEndperiod(filter.getDynamicObject("endperiod"));// 截止
		rptParam.setCostcenter(filter.getDynamicObject("costcenter"));// 成本中心
		// 多成本对象
		rptParam.setMulcostobejctentry(filter.getDynamicObjectCollection("mulcostobejctentry"));
		// 多子项物料
		rptParam.setMulsubmat(filter.getDynamicObjectCollection("mulsubmat"));
		// 多父项物料
		rptParam.setMulmaterial(filter.getDynamicObjectCollection("mulmaterial"));
		// 生产订单
		rptParam.setProbillnos(filter.getString("probillnos"));
		// 材料汇总单
		rptParam.setMatcollectbillnos(filter.getString("matcollectbillnos"));

		rptParam.setMulcostcenter(filter.getDynamicObjectCollection("mulcostcenter"));

		// The project and WBS values that follow are read as longs from the projectnumber and
		// wbsnumber keys.
		rptParam.setManuorg(filter.getDynamicObjectCollection("manuorg"));
		// 项目编码
		rptParam.setProject(filter.getLong("projectnumber"));
		// 设置WBS
		rptParam.setWbs(filter.getLong("wbsnumber"));
		return rptParam;
	}

	/**
	 * The entityId argument is used only in the permission lookup of manufacturing organizations
	 * when none were chosen.
	 */
	@SuppressWarnings("unchecked")
	public static List<QFilter> getFilters(MatAllocRptParam queryParam, String entityId) {
		List<QFilter> filters = new ArrayList();
		// Single-value criteria compare the primary key of the chosen record.
		if (queryParam.getOrg() != null) {
			filters.add(new QFilter("org", QCP.equals, queryParam.getOrg().getPkValue()));
		}
		if (queryParam.getCostaccount() != null) {
			filters.add(new QFilter("costaccount", QCP.equals, queryParam.getCostaccount().getPkValue()));
		}
		if (queryParam.getCurrency() != null) {
			filters.add(new QFilter("currency", QCP.equals, queryParam.getCurrency().getPkValue()));
		}

		if (queryParam.getMulcostcenter() != null && !queryParam.getMulcostcenter().isEmpty()) {
			// The ids go into a set, so duplicate rows collapse; two rows with id 7 give the
			// filter the single value 7.
			Set<Long> costcenterIds = new HashSet(16);
			queryParam.getMulcostcenter().forEach(p -> {
				costcenterIds.add(p.getLong("id"));
			});
			filters.add(new QFilter("costcenter", QCP.in, costcenterIds));
		}

		// A chosen manufacturing organization list wins. If there is none and cost organization
		// 100 has several factories enabled, the filter limits manuorg to the organizations this
		// user may access under 100. If the cost organization is null or has no multiple
		// factories, no manuorg filter is added.
		if (!CadEmptyUtils.isEmpty(queryParam.getManuorg())) {
			Set<Long> manuorgIds = new HashSet(16);
			queryParam.getManuorg().forEach(p -> {
				manuorgIds.add(p.getLong("id"));
			});
			filters.add(new QFilter("manuorg", "in", manuorgIds));
		} else {
			// 过滤生产组织：1. 是否启用多生产组织 2.根据成本组织过滤有权限的生产组织
			DynamicObject org = queryParam.getOrg();
			if (org != null) {
				long orgId = org.getLong("id");
				if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
					filters.add(new QFilter("manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), entityId)));
				}
			}
		}

		if (queryParam.getMulcostobejctentry() != null && !queryParam.getMulcostobejctentry().isEmpty()) {
			Set<Long> costobejctIds = new HashSet(16);
			queryParam.getMulcostobejctentry().forEach(p -> {
				costobejctIds.add(p.getLong("id"));
			});
			filters.add(new QFilter("entryentity.costobejctentry", "in", costobejctIds));
		}
		if (queryParam.getMulsubmat() != null && !queryParam.getMulsubmat().isEmpty()) {
			Set<Long> submatIds = new HashSet(16);
			queryParam.getMulsubmat().forEach(p -> {
				submatIds.add(p.getLong("id"));
			});
			// Child materials are matched on the entry's cost object material, while parent
			// materials below use the header material field.
			filters.add(new QFilter("entryentity.costobejctentry.material", "in", submatIds));
		}
		if (queryParam.getMulmaterial() != null && !queryParam.getMulmaterial().isEmpty()) {
			Set<Long> matIds = new HashSet(16);
			queryParam.getMulmaterial().forEach(p -> {
				matIds.add(p.getLong("id"));
			});
			filters.add(new QFilter("material", "in", matIds));
		}
		if (!CadEmptyUtils.isEmpty(queryParam.getProbillnos())) {
			String probillnos = queryParam.getProbillnos();
			// The split does no trimming, so an input of "A, B" yields "A" and " B", and the
			// second value would need an exact leading space to match.
			String[] probillnosArray = probillnos.split(",");
			filters.add(new QFilter("entryentity.costobejctentry.srcbillnumber", "in", probillnosArray));
		}

		DynamicObject beginperiod = queryParam.getBeginperiod();
		if (beginperiod != null) {
			Long begindateId = beginperiod.getLong("id");
			// Period bounds compare period ids, not dates; with both ends set, the range includes
			// each bound.
			filters.add(new QFilter("period", ">=", begindateId));
		}

		DynamicObject endperiod = queryParam.getEndperiod();
		if (endperiod != null) {
			Long endperiodId = endperiod.getLong("id");
			filters.add(new QFilter("period", "<=", endperiodId));
		}

		// 项目过滤
		if (!CadEmptyUtils.isEmpty(queryParam.getProject())) {
			// Here project and WBS are matched on header fields; getFiltersTwo matches them on
			// entryentity instead.
			filters.add(new QFilter("project", QCP.equals, queryParam.getProject()));
		}

		// wbs编码过滤
		if (!CadEmptyUtils.isEmpty(queryParam.getWbs())) {
			filters.add(new QFilter("wbs", QCP.equals, queryParam.getWbs()));
		}

		return filters;
	}

	/**
	 * Builds filters from only the organization, the collection bill numbers, the project and the
	 * WBS; other values in the holder are not read.
	 */
	@SuppressWarnings("unchecked")
	public static List<QFilter> getFiltersTwo(MatAllocRptParam queryParam) {
		List<QFilter> filters = new ArrayList();
		if (queryParam.getOrg() != null) {
			filters.add(new QFilter("org", QCP.equals, queryParam.getOrg().getPkValue()));
		}

		if (!CadEmptyUtils.isEmpty(queryParam.getMatcollectbillnos())) {
			String billnos = queryParam.getMatcollectbillnos();
			String[] billnosArray = billnos.split(",");
			// Split on commas without trimming, the same way as the production order numbers in
			// getFilters.
			filters.add(new QFilter("billno", "in", billnosArray));
		}


		// 项目过滤
		if (!CadEmptyUtils.isEmpty(queryParam.getProject())) {
			// Matches the project on the entry rows, so a bill passes the filter when any of its
			// entries has this project id.
			filters.add(new QFilter("entryentity.project", QCP.equals, queryParam.getProject()));
		}

		// wbs编码过滤
		if (!CadEmptyUtils.isEmpty(queryParam.getWbs())) {
			filters.add(new QFilter("entryentity.wbs", QCP.equals, queryParam.getWbs()));
		}
		
		return filters;
	}
}
