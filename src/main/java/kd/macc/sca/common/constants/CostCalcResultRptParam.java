/*
 * Lists the filter keys of the cost calculation result report as interface constants; fields of an
 * interface are implicitly public, static and final, so the modifiers written here change nothing.
 */
package kd.macc.sca.common.constants;

public interface CostCalcResultRptParam {
	final static String ORG = "org";// 成本组织
	final static String MANUORG = "manuorg";// 生产组织
	final static String COSTACCOUNT = "costaccount";// 核算体系
	final static String CURRENCY = "currency";// 币别
	/**
	 * Keys exist both for a single period and for a start and end period pair.
	 */
	final static String FPERIOD = "fperiod";// 会计期间
	final static String STARTPERIOD = "startperiod";// 起始会计期间
	final static String ENDPERIOD = "endperiod";// 截止会计期间
	final static String FCOSTCENTER = "fcostcenter"; // 成本中心
	final static String FCOSTOBJECT = "fcostobject"; // 成本对象
	final static String FMATERIAL = "fmaterial"; // 父项物料
	final static String FBIZSTATUS = "fbizstatus";// 经营状态
	final static String MATERIALGRPSTD = "materialgrpstd";// 物料分组
	final static String PROFIT_CENTER = "profitcenter"; // 利润中心
}
