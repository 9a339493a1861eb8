/*
 * Holds the filter and column keys of the detail-item amount report as string constants, so report
 * code refers to one shared name per field.
 */
package kd.macc.sca.common.constants;

/**
 * @category 明细项金额明细表
 */
public class CalcDetailItemRptProp {
    /**
     * The plain organization key, kept apart from the manufacturing organization key on the next
     * line.
     */
    public static final String Org = "org";
    public static final String MANUORG = "manuorg";// 生产组织
    public static final String CostAccount = "costaccount"; // 核算体系
    public static final String Currency = "currency"; // 币别
    public static final String Period = "period"; // 会计期间
    public static final String CostCenter = "costcenter";// 成本中心
    public static final String ProfitCenter = "profitcenter"; // 利润中心
    public static final String CostObject = "costobject"; // 成本对象
    public static final String BizStatus = "bizstatus";// 经营状态
    public static final String IsShowDetail = "isshowdetail";// 按明细项显示

    /**
     * The keys from here on hold multi-value filter fields; they are ordinary constants like the
     * ones above, only declared with the modifiers in a different order.
     */
    public final static String MULCONFIGUREDCODE = "mulconfiguredcode";// 配置编码
    public final static String MULTRACKNUMBER = "multracknumber";// 批号
    public final static String MULPROJECTNUMBER = "mulprojectnumber";// 项目编码
    public final static String MULWBS = "mulwbs";// WBS
}
