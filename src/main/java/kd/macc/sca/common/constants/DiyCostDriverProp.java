/*
 * Collects the field keys used to read the cost driver bill. They fall into three groups: header
 * fields, fields on the entry rows and linked records, and the process settings entry. Callers use
 * these constants instead of repeating the literal keys.
 */
package kd.macc.sca.common.constants;

public class DiyCostDriverProp {
    // 取成本动因单据字段
    public final static String ENTRYENTITY = "entryentity";// 分录
    /**
     * The constant is named ACCOUNTORG, but the key it holds is org.
     */
    public final static String ACCOUNTORG ="org";// 成本组织
    public final static String COSTACCOUNT = "costaccount";// 核算体系
    public final static String BILLNO = "billno";// 编号
    public final static String COSTDRIVER = "costdriver";// 成本动因
    public final static String COSTCENTER = "costcenter";// 成本中心
    public final static String REMARK = "remark";// 备注
    public final static String ALLOCCLASS = "allocclass";// 分配分类
    public final static String EFFECTDATE = "effectdate";// 生效日期
    public final static String EXPDATE = "expdate";// 失效日期
    public final static String EFFECTSTATUS ="effectstatus";// 生效状态
    public final static String EFFECTPERIOD ="effectperiod";// 生效期间
    public final static String EXPPERIOD ="expperiod";// 失效期间

    //取成本动因单据字段 分录 关联其他字段
    public final static String SOURCEID="sourceid";// 构建成本分录id
    public final static String MANUORG ="manuorg";// 生产组织
    public final static String BILLSTATUS ="billstatus";// 单据状态
    public final static String COSTBASEUNIT="costbaseunit";// 成本基础计量单位
    /**
     * QTY and ENTRYQTY carry the same comment but hold different keys, so pick the one that
     * matches the level being read.
     */
    public final static String QTY="qty";// 执行数量
    public final static String BENEFCOSTCENTER="benefcostcenter";// 受益成本中心
    public final static String ORGDUTYNAME="orgdutyname";// 报工责任人
    public final static String ENTRYQTY="entryqty";// 执行数量
    /**
     * The cost object key; the fields after it describe the cost object's manufacturing
     * organization, material and source bill.
     */
    public final static String COSTOBJECT="costobject";
    public final static String CBMANUORG="cbmanuorg";// 成本对象生产组织
    public final static String MATERIAL="material";// 物料
    public final static String MODELNUM="modelnum";// 规格型号
    public final static String BASEUNIT="baseunit";// 基本计量单位
    public final static String AUXPTY="auxpty";// 辅助属性
    public final static String VERSION="version";// 物料版本
    public final static String SOTYPE="sotype";// 成本对象类型
    public final static String SRCBILLNUMBER="srcbillnumber";// 源单编号
    public final static String SRCBILLROW="srcbillrow";// 源单行
    public final static String COSTCENTER_GROUP="costcentergroup";// 成本中心分组
    /**
     * Key of the material group standard, listed next to the material group key that follows.
     */
    public final static String MATERIAL_GROUP_STD="materialgroupstd";
    public final static String MATERIAL_GROUP="materialgroup";// 物料分组
    public final static String MATNUM="matnum";// 物料编码
    public final static String MATNAME="matname";// 物料名称
    public final static String MATMODELNUM="matmodelnum";// 规格型号
    public final static String MATAUXPTY="matauxpty";// 辅助属性
    public final static String MATVERSION="matversion";// 物料版本
    public final static String CONFIGUREDCODE="configuredcode";// 配置编码
    public final static String TRACKNUMBER="tracknumber";// 批号

    // 取工序加工设置
    public final static String PROCESS_SETTINGS = "processsettings";// 工序加工设置分录
    /**
     * These upper-case keys differ only in case from the lower-case oproperation, workstation and
     * oprno keys further down. The existing comment marks the lower-case set as belonging to the
     * new layout.
     */
    public final static String PROCESS = "OPROPERATION";// 工序
    public final static String WORKSTATION ="WORKSTATION";// 工作中心
    public final static String OPRDESCRIPTION ="OPRDESCRIPTION";// 工序描述
    public final static String OPRNO ="OPRNO";// 工序
    public final static String OPROPERATION ="oproperation";// 工序新界面
    public final static String OPROPERATION_NAME ="oproperationname";// 工序名称
    public final static String WORKSTATION_NUMBER ="workstation";// 工作中心编码
    public final static String WORKSTATION_NAME ="workstationname";// 工作中心名称
    /**
     * The constant is named OPRENTRYENTITY, but the key it holds is processentryid, the field that
     * links a row to its process entry.
     */
    public final static String OPRENTRYENTITY = "processentryid";// 工序关联字段
    public final static String PROCESS_SEQ = "processseq";// 工序序号
    public final static String OPR_NO = "oprno";// 工序号
}
