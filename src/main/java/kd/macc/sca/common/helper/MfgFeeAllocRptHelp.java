/*
 * Copies the org and cost book chosen in a report's filter into a MfgFeeAllocRptParam; other
 * filter fields are not carried over.
 */
package kd.macc.sca.common.helper;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.macc.sca.common.constants.MfgFeeAllocRptParam;

/**
 * 分配报表过滤参数
 */
public class MfgFeeAllocRptHelp {

	/**
	 * 从报表过滤取核算组织（org）和成本账簿（costaccount）
	 */
	public static MfgFeeAllocRptParam getRptParam(ReportQueryParam param) {
		FilterInfo filter = param.getFilter();
		MfgFeeAllocRptParam rptParam = new MfgFeeAllocRptParam();
		rptParam.setOrg(filter.getDynamicObject("org"));
		rptParam.setCostaccount(filter.getDynamicObject("costaccount"));
		return rptParam;
	}
}
