package kd.macc.sca.algox.constants;

/**
 * 完工产品结算：计算任务与检查方案的内码
 */
public class FinshCalcCheck {
    /** 完工产品结算计算任务 */
    public static final Long CALCTASKID = 2001L;
    /** 完工产品结算计算前检查方案 */
    public static final Long CALCCHECKCONFIGID = 2002L;
}
