/*
 * Holds the accounting org and cost account that allocation reports filter by, as whole objects
 * rather than ids.
 */
package kd.macc.sca.common.constants;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分配报表的公共过滤参数：核算组织、成本账簿
 */
public class MfgFeeAllocRptParam {

	private DynamicObject org;// 核算组织
	private DynamicObject costaccount;// 成本账簿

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
}
