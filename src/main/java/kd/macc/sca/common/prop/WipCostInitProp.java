/*
 * Field keys for a work-in-process cost initialization bill: header keys, then the price detail
 * entry keys. Unlike the other prop classes it extends no base class, so it holds every key it
 * uses. Several entry fields come in two keys, a plain one and a show-prefixed one.
 */
package kd.macc.sca.common.prop;

public class WipCostInitProp {
	/**
	 * 核算组织
	 */
	public final static String ORG = "org";

	/**
	 * 成本账簿
	 */
	public final static String COSTACCOUNT = "costaccount";

	/**
	 * 成本中心
	 */
	public final static String COSTCENTER = "costcenter";

	/**
	 * 成本对象
	 */
	public final static String COSTOBJECT = "costobject";

	/**
	 * 币别
	 */
	public final static String CURRENCY = "currency";

	/**
	 * 期初数量
	 */
	public final static String INITQTY = "initqty";

	/**
	 * 期初金额
	 */
	public final static String INITAMT = "initamt";
	
	/**
	 * 差异分摊本期共计总值
	 */
	public final static String TOTALDIFFAMT = "totaldiffamt";

	/**
	 * 物料
	 */
	public final static String MATERIAL = "material";

	/**
	 * 辅助属性
	 */
	public final static String AUXPTY = "auxpty";

	/**
	 * 单位
	 */
	public final static String BASEUNIT = "baseunit";

	/**
	 * 制造组织
	 */
	public final static String MANU_ORG = "manuorg";

	/**
	 * 产品类型
	 */
	public final static String COST_TYPE = "costtype";
	
	/**
	 * 价格明细
	 */
	public final static String SHOWENTRYENTITY = "showentryentity";
	
	/**
	 * 价格明细分录
	 */
	public final static String ENTRYENTITY = "entryentity";

	/**
	 * 成本要素
	 */
	public final static String ELEMENT = "element";
	
	/**
	 * Show-prefixed twin of ELEMENT. Each twin in this class (element, subelement, stdcost,
	 * stdamt, realamt, diffamt, resource, calcbasis) is a separate key, so renaming one of a pair
	 * does not rename the other.
	 */
	public final static String SHOWELEMENT = "showelement";

	/**
	 * 成本项目
	 */
	public final static String SUBELEMENT = "subelement";
	
	public final static String SHOWSUBELEMENT = "showsubelement";

	/**
	 * 标准成本
	 */
	public final static String STDCOST = "stdcost";
	
	public final static String SHOWSTDCOST = "showstdcost";

	/**
	 * 金额(标准金额)
	 */
	public final static String STDAMT = "stdamt";
	
	/**
	 * Twin of STDAMT; code that sets the plain key does not set this one too.
	 */
	public final static String SHOWSTDAMT = "showstdamt";

	/**
	 * 实际单价
	 */
	public final static String REALAMT = "realamt";
	
	public final static String SHOWREALAMT = "showrealamt";

	/**
	 * 差异率
	 */
	public final static String DIFFAMT = "diffamt";
	
	/**
	 * Twin of DIFFAMT, separate from TOTALDIFFAMT above, which has no show-prefixed twin.
	 */
	public final static String SHOWDIFFAMT = "showdiffamt";

	/**
	 * 数据类型
	 */
	public final static String DATATYPE = "datatype";
	
	/**
	 * 资源类型
	 */
	public final static String RESOURCE = "resource";
	
	public final static String SHOWRESOURCE = "showresource";
	
	/**
	 * 计算依据
	 */
	public final static String CALCBASIS = "calcbasis";
	
	/**
	 * Last show-prefixed twin; DATATYPE has no such pair.
	 */
	public final static String SHOWCALCBASIS = "showcalcbasis";
	
}
