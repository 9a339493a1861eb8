/*
 * Holds fixed ids for the check task and its check items. CheckHelper writes
 * PLANNEDOUTPUTBILLAUDIT and FACTNEDOUTPUTBILLAUDIT as checkitem values, and callers pass such ids
 * to getCheckResult.
 */
package kd.macc.sca.algox.constants;

/**
 * 期末成本计算：检查任务与检查项（cad_checkitem）的内码
 */
public class WipCalcCheck {
    /** 期末成本计算合法性检查任务 */
    public static final Long TASKID = 1001L;
    public static final Long PLANNEDOUTPUTBILLAUDIT = 1011L;
    public static final Long FACTNEDOUTPUTBILLAUDIT = 1012L;
    public static final Long MATUSECOLLECTAUDIT = 1013L;
    public static final Long RESOURCEUSEBILLAUDIT = 1014L;
    public static final Long MFGFEEBILLAUDIT = 1015L;
    public static final Long MATALLOCSTD = 1016L;
    public static final Long MFGFEEALLOCSTD = 1017L;
    public static final Long PLANNEDOUTPUTBILLMAT = 1018L;
    public static final Long RESOURCEUSEPRICE = 1019L;
}
