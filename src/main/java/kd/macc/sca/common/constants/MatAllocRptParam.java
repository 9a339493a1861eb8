/*
 * Carries the filter values of the material cost allocation report between the steps that read and
 * use them. MatAllocRptHelp.getRptParam fills it from the report filter. getFilters and
 * getFiltersTwo then read it to build query filters. Each field stays null until its setter is
 * called, and the helpers skip any criterion whose value is null or empty.
 */
package kd.macc.sca.common.constants;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @category 材料成本分配表
 */
public class MatAllocRptParam {
	private DynamicObject org;// 成本组织
	private DynamicObject costaccount;// 核算体系
	private DynamicObject currency;// 币别
	private DynamicObject beginperiod;// 起始
	private DynamicObject endperiod;// 截止
	private DynamicObject costcenter;// 成本中心
	/**
	 * The field name keeps this spelling; getFilters turns the ids of these rows into a filter on
	 * entryentity.costobejctentry.
	 */
	private DynamicObjectCollection mulcostobejctentry;// 成本对象
	/**
	 * Child materials; getFilters matches their ids against the material of the entry's cost
	 * object, not the header material.
	 */
	private DynamicObjectCollection mulsubmat;// 子项物料
	private DynamicObjectCollection mulmaterial;// 父项物料
	/**
	 * getFilters turns the ids of these rows into an in-filter on costcenter.
	 */
	private DynamicObjectCollection mulcostcenter;// 多成本中心
	/**
	 * A collection despite the singular name; when it is empty, getFilters may fall back to the
	 * manufacturing organizations permitted for the cost organization.
	 */
	private DynamicObjectCollection manuorg;// 多生产组织
	/**
	 * Comma-separated bill numbers; getFiltersTwo splits them on commas into an in-filter on
	 * billno.
	 */
	private String matcollectbillnos;// 材料汇总单号
	/**
	 * Comma-separated source bill numbers; getFilters splits them into an in-filter on the entry's
	 * srcbillnumber.
	 */
	private String probillnos;// 生产订单
	/**
	 * An id, not a code; getFilters matches it on the header project field and getFiltersTwo on
	 * the entry project field.
	 */
	private Long project;// 参数-项目编码
	private Long wbs;// 参数-WBS

	public Long getProject() {
		return project;
	}

	public void setProject(Long project) {
		this.project = project;
	}

	public Long getWbs() {
		return wbs;
	}

	public void setWbs(Long wbs) {
		this.wbs = wbs;
	}

	public DynamicObjectCollection getManuorg() {
		return manuorg;
	}

	public void setManuorg(DynamicObjectCollection manuorg) {
		this.manuorg = manuorg;
	}

	public DynamicObjectCollection getMulcostcenter() {
		return mulcostcenter;
	}

	public void setMulcostcenter(DynamicObjectCollection mulcostcenter) {
		this.mulcostcenter = mulcostcenter;
	}

	public String getMatcollectbillnos() {
		return matcollectbillnos;
	}

	public void setMatcollectbillnos(String matcollectbillnos) {
		this.matcollectbillnos = matcollectbillnos;
	}

	public String getProbillnos() {
		return probillnos;
	}

	public void setProbillnos(String probillnos) {
		this.probillnos = probillnos;
	}

	public DynamicObject getOrg() {
		return org;
	}

	public void setOrg(DynamicObject org) {
		this.org = org;
	}

	public DynamicObject getCostaccount() {
		return costaccount;
	}

	public void setCostaccount(DynamicObject costaccount) {
		this.costaccount = costaccount;
	}

	public DynamicObject getCurrency() {
		return currency;
	}

	public void setCurrency(DynamicObject currency) {
		this.currency = currency;
	}

	public DynamicObject getBeginperiod() {
		return beginperiod;
	}

	public void setBeginperiod(DynamicObject beginperiod) {
		this.beginperiod = beginperiod;
	}

	public DynamicObject getEndperiod() {
		return endperiod;
	}

	public void setEndperiod(DynamicObject endperiod) {
		this.endperiod = endperiod;
	}

	public DynamicObject getCostcenter() {
		return costcenter;
	}

	public void setCostcenter(DynamicObject costcenter) {
		this.costcenter = costcenter;
	}

	public DynamicObjectCollection getMulcostobejctentry() {
		return mulcostobejctentry;
	}

	public void setMulcostobejctentry(DynamicObjectCollection mulcostobejctentry) {
		this.mulcostobejctentry = mulcostobejctentry;
	}

	public DynamicObjectCollection getMulsubmat() {
		return mulsubmat;
	}

	public void setMulsubmat(DynamicObjectCollection mulsubmat) {
		this.mulsubmat = mulsubmat;
	}

	public DynamicObjectCollection getMulmaterial() {
		return mulmaterial;
	}

	public void setMulmaterial(DynamicObjectCollection mulmaterial) {
		this.mulmaterial = mulmaterial;
	}

}
