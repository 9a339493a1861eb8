/*
 * Builds and runs automatic execution schemes, then records each run as a log entry, with lookup
 * helpers for the steps a scheme runs. executeSchemeById loads a scheme record and turns it into
 * an AutoExecSchemeDTO. It hands that DTO to AutoExecInvocationChain, and writeSchemeLog then
 * saves the DTO's SchemeLog. While the chain runs, buildSchemeLogDetail can append readable detail
 * rows to that same SchemeLog, using the key-to-name map. The remaining static helpers unpack the
 * [org, cost account, user] triples stored in the DTO and resolve cost centers, manufacturing
 * organizations and ordered cost accounts for each organization.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLog;
import kd.macc.cad.common.dto.SchemeLogDetail;
import kd.macc.cad.common.dto.SchemeLogSubDetail;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.business.invocation.AutoExecInvocationChain;
import kd.macc.sca.common.enums.ExecuteTypeEnum;

public class ScaAutoExecShemeHelper {

    private final static Log logger = LogFactory.getLog(ScaAutoExecShemeHelper.class);


    /**
     * Returns a new map on every call, from entity numbers (lowercase) and operation keys
     * (uppercase) to localized names, so callers may change their copy freely. Several keys share
     * one resource key and so one text, for example the sca_, aca_ and cad_ variants of
     * manufacturing fee collection. buildSchemeLogDetail uses both kinds of key from this one map.
     */
    public static Map<String, LocaleString> getBussinessAndOperKeyNameMap() {
        Map<String, LocaleString> businessAndOperKeyNameMap = new HashMap<>(32, 0.75f);
        businessAndOperKeyNameMap.put("cad_costobject", new LocaleString(ResManager.loadKDString("成本核算对象", "ScaAutoExecShemeHelper_0", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_resourceuse", new LocaleString(ResManager.loadKDString("资源耗用量归集", "ScaAutoExecShemeHelper_1", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_plannedoutputbill", new LocaleString(ResManager.loadKDString("计划产量归集", "ScaAutoExecShemeHelper_2", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_factnedoutputbill", new LocaleString(ResManager.loadKDString("完工产量归集", "ScaAutoExecShemeHelper_3", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_matusecollect", new LocaleString(ResManager.loadKDString("材料耗用归集", "ScaAutoExecShemeHelper_4", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));

        businessAndOperKeyNameMap.put("sca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_matalloc", new LocaleString(ResManager.loadKDString("材料耗用分配", "ScaAutoExecShemeHelper_6", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_mfgfeealloc", new LocaleString(ResManager.loadKDString("制造费用分配", "ScaAutoExecShemeHelper_7", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_mfgfeealloccc", new LocaleString(ResManager.loadKDString("制造费用分配（成本中心间）", "ScaAutoExecShemeHelper_8", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_mfgfeeallocco", new LocaleString(ResManager.loadKDString("制造费用分配（成本中心）", "ScaAutoExecShemeHelper_9", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_costbom", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_router", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_bomsetting", new LocaleString(ResManager.loadKDString("成本BOM设置", "ScaAutoExecShemeHelper_21", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_routersetting", new LocaleString(ResManager.loadKDString("成本工艺路线设置", "ScaAutoExecShemeHelper_22", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_purchpricediff", new LocaleString(ResManager.loadKDString("差异归集单", "ScaAutoExecShemeHelper_12", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_finishcalwizards", new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeHelper_13", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_mfgfeebill", new LocaleString(ResManager.loadKDString("制造费用归集", "ScaAutoExecShemeHelper_5", "macc-sca-form")));
        businessAndOperKeyNameMap.put("eca_workhoursfee", new LocaleString(ResManager.loadKDString("工时费用归集", "ScaAutoExecShemeHelper_19", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_mfgfeeallocco", new LocaleString(ResManager.loadKDString("成本中心内分配", "ScaAutoExecShemeHelper_20", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_salorderstdcalclog", new LocaleString(ResManager.loadKDString("跟踪号成本卷算日志", "ScaAutoExecShemeHelper_25", "macc-sca-form")));
        businessAndOperKeyNameMap.put("sca_plancostcalclog", new LocaleString(ResManager.loadKDString("计划成本计算日志", "ScaAutoExecShemeHelper_26", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_calcruleplan", new LocaleString(ResManager.loadKDString("执行采购取价", "ScaAutoExecShemeHelper_27", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_realtimecalclog", new LocaleString(ResManager.loadKDString("实时成本计算日志", "ScaAutoExecShemeHelper_33", "macc-sca-form")));
        businessAndOperKeyNameMap.put("aca_terminalcalwizards", new LocaleString(ResManager.loadKDString("期末成本计算向导", "ScaAutoExecShemeHelper_53", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_autocalcmatrangelog", new LocaleString(ResManager.loadKDString("标准成本卷算(自动卷算)日志", "ScaAutoExecShemeHelper_35", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_purprices", new LocaleString(ResManager.loadKDString("物料标准价目表", "ScaAutoExecShemeHelper_40", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_outsourceprice", new LocaleString(ResManager.loadKDString("产品委外标准价目表", "ScaAutoExecShemeHelper_41", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_resourceout", new LocaleString(ResManager.loadKDString("外协资源标准费率价目表", "ScaAutoExecShemeHelper_42", "macc-sca-form")));
        businessAndOperKeyNameMap.put("colreport", new LocaleString(ResManager.loadKDString("归集报告", "ScaAutoExecShemeHelper_54", "macc-sca-form")));
        businessAndOperKeyNameMap.put("calcreport", new LocaleString(ResManager.loadKDString("计算报告", "ScaAutoExecShemeHelper_55", "macc-sca-form")));
        businessAndOperKeyNameMap.put("cad_aiautocalcmatrange", new LocaleString(ResManager.loadKDString("AI自动卷算", "ScaAutoExecShemeHelper_56", "macc-sca-form")));
        businessAndOperKeyNameMap.put("AI_CALC", new LocaleString(ResManager.loadKDString("AI卷算", "ScaAutoExecShemeHelper_57", "macc-sca-form")));
        businessAndOperKeyNameMap.put("COSTBOM", new LocaleString(ResManager.loadKDString("同步制造BOM", "ScaAutoExecShemeHelper_10", "macc-sca-form")));
        businessAndOperKeyNameMap.put("ROUTER", new LocaleString(ResManager.loadKDString("同步制造工艺路线", "ScaAutoExecShemeHelper_11", "macc-sca-form")));
        businessAndOperKeyNameMap.put("REFRESHBOM", new LocaleString(ResManager.loadKDString("刷新BOM", "ScaAutoExecShemeHelper_23", "macc-sca-form")));
        businessAndOperKeyNameMap.put("REFRESHROUTE", new LocaleString(ResManager.loadKDString("刷新工艺路线", "ScaAutoExecShemeHelper_24", "macc-sca-form")));
        businessAndOperKeyNameMap.put("SYSIMPORT", new LocaleString(ResManager.loadKDString("从内部系统导入", "ScaAutoExecShemeHelper_46", "macc-sca-form")));
        businessAndOperKeyNameMap.put("ALLOC", new LocaleString(ResManager.loadKDString("分配", "ScaAutoExecShemeHelper_15", "macc-sca-form")));
        businessAndOperKeyNameMap.put("ODERIMPORT", new LocaleString(ResManager.loadKDString("从生产工单导入", "ScaAutoExecShemeHelper_47", "macc-sca-form")));
        businessAndOperKeyNameMap.put("PROREPORT", new LocaleString(ResManager.loadKDString("从工序汇报导入", "ScaAutoExecShemeHelper_48", "macc-sca-form")));
        businessAndOperKeyNameMap.put("IMPORT", new LocaleString(ResManager.loadKDString("导入数据", "ScaAutoExecShemeHelper_49", "macc-sca-form")));
        businessAndOperKeyNameMap.put("STDCOSTCALC", new LocaleString(ResManager.loadKDString("开启卷算（按跟踪号进行卷算）", "ScaAutoExecShemeHelper_28", "macc-sca-form")));
        businessAndOperKeyNameMap.put("AUTOCALC", new LocaleString(ResManager.loadKDString("工单关闭自动完工结算。", "ScaAutoExecShemeHelper_29", "macc-sca-form")));
        businessAndOperKeyNameMap.put("AUTOCALC_PB", new LocaleString(ResManager.loadKDString("工单关闭自动完工结算（兜底方案）", "ScaAutoExecShemeHelper_30", "macc-sca-form")));
        businessAndOperKeyNameMap.put("FINISH_CALC", new LocaleString(ResManager.loadKDString("完工产品结算", "ScaAutoExecShemeHelper_13", "macc-sca-form")));
        businessAndOperKeyNameMap.put("PLANCOSTCALC", new LocaleString(ResManager.loadKDString("计算计划成本", "ScaAutoExecShemeHelper_31", "macc-sca-form")));
        businessAndOperKeyNameMap.put("PURCHASEPRICING", new LocaleString(ResManager.loadKDString("取价", "ScaAutoExecShemeHelper_36", "macc-sca-form")));
        businessAndOperKeyNameMap.put("REALTIMECALC", new LocaleString(ResManager.loadKDString("实时成本计算", "ScaAutoExecShemeHelper_34", "macc-sca-form")));
        businessAndOperKeyNameMap.put("ACTCOSTCALC", new LocaleString(ResManager.loadKDString("期末成本计算", "ScaAutoExecShemeHelper_52", "macc-sca-form")));
        businessAndOperKeyNameMap.put("AUTO_CALCULATION_ALL", new LocaleString(ResManager.loadKDString("自动卷算(按非跟踪号进行卷算)", "ScaAutoExecShemeHelper_37", "macc-sca-form")));
        businessAndOperKeyNameMap.put("AUTO_CALCULATION_ALL_RETRY", new LocaleString(ResManager.loadKDString("自动卷算补偿(按非跟踪号进行卷算)", "ScaAutoExecShemeHelper_38", "macc-sca-form")));
        businessAndOperKeyNameMap.put("AUTO_CALCULATION_UNDO", new LocaleString(ResManager.loadKDString("自动卷算(按失败物料进行卷算)", "ScaAutoExecShemeHelper_39", "macc-sca-form")));
        businessAndOperKeyNameMap.put("AUTO_IMPORT_MATERIAL", new LocaleString(ResManager.loadKDString("自动导入", "ScaAutoExecShemeHelper_50", "macc-sca-form")));
        businessAndOperKeyNameMap.put("CLEAR_DATA", new LocaleString(ResManager.loadKDString("清理数据", "ScaAutoExecShemeHelper_51", "macc-sca-form")));

        return businessAndOperKeyNameMap;
    }

    /**
     * 根据自动执行方案id，构建单据AutoExecSchemeDTO，并封装参数，执行责任链，写入执行日志
     */
    public static void executeSchemeById(ExecuteTypeEnum executeType, Object schemeId, Object userId, Object appId) {
        // loadSingle reads the full scheme record, including the entryentity and orgentry
        // collections that buildAutoExecSchemeDTO reads later.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "sca_autoexecsheme");
        // An enable value of "0" stops the run before any DTO is built, so no log row is written
        // for a skipped scheme.
        if ("0".equals(scheme.getString("enable"))) {
            logger.error("禁用的自动执行方案，不执行。");
            return;
        }
        // An executor is required: either the userId passed in or one stored on the scheme. With a
        // null userId and an executor id of 0, the method logs an error and returns.
        if (userId == null && scheme.getLong("executor.id") == 0) {
            logger.error("没有设置执行人，不执行。");
            return;
        }

        AutoExecSchemeDTO autoExecSchemeDTO = new AutoExecSchemeDTO();
        // The DTO must be filled before the start time is set and before the chain is created,
        // because the chain reads the entity/operation pairs and the org triples from it.
        buildAutoExecSchemeDTO(scheme, autoExecSchemeDTO, userId, appId);
        autoExecSchemeDTO.getSchemeLog().setStarttime(TimeServiceHelper.now());
        autoExecSchemeDTO.getSchemeLog().setExecuteType(executeType.getValue());

        //执行业务
        AutoExecInvocationChain invocationChain = new AutoExecInvocationChain(autoExecSchemeDTO);
        // The chain gets this same DTO instance. So any result or detail it records through
        // buildSchemeLogDetail on that instance is part of the SchemeLog saved below.
        invocationChain.exec();

        // The end time is taken only after exec returns, so the duration in the log covers the
        // whole chain run.
        autoExecSchemeDTO.getSchemeLog().setEndtime(TimeServiceHelper.now());
        autoExecSchemeDTO.getSchemeLog().setSchemeId(scheme.getLong("id"));
        // The scheme id is set just before writing because writeSchemeLog stores it as the log's
        // scheme reference.
        writeSchemeLog(autoExecSchemeDTO);
    }

    /**
     * 从 List<Long[]> 中构造目标List<Long>
     * @param sourceList 原列表
     * @param index 位置
     * @return 每个数组在该位置上的值组成的列表
     */
    public static List<Long> getTargetList(List<Long[]> sourceList, int index) {
        // Reads position index from each array in list order, for example index 0 of the org
        // triples gives the org ids. An array shorter than index + 1 throws
        // ArrayIndexOutOfBoundsException.
        List<Long> targetList = new ArrayList<>(sourceList.size());
        for (Long[] source : sourceList) {
            targetList.add(source[index]);
        }
        return targetList;
    }

    //根据核算组织获取对应成本中心map
    public static Map<Long, List<Long>> getOrgCostCenterMap(List<Long> orgList) {
        // Runs one cost-center query per list element. If an org appears twice, its second query
        // replaces the first entry with the same key.
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        for (Long org : orgList) {
            List<Long> costCenters = getCostCenterByOrg(org);
            resultMap.put(org, costCenters);
        }
        return resultMap;
    }

    /**
     * Expects triples laid out as buildAutoExecSchemeDTO builds them: [0] org id, [1] cost account
     * id, [2] user id. The caller must not pass a null orgId, because it is unboxed for the
     * comparison.
     */
    public static List<Long> getUserIdsByOrg( Long orgId,  List<Long[]> orgCostAccountUserList) {
        List<Long> result = new ArrayList<>(16);
        for (Long[] info : orgCostAccountUserList) {
            // Rows with a null or 0 user are skipped. Matching users are added in list order and
            // are not deduplicated, so a user listed twice for the org appears twice.
            if (orgId.longValue() == info[0].longValue() && info[2] != null && info[2] != 0) {
                result.add(info[2]);
            }
        }
        return result;
    }


    /**
     * Same filter as getUserIdsByOrg, but a row must also match the cost account in slot [1]. A
     * row whose cost account is 0 therefore only matches a costAccountId of 0.
     */
    public static List<Long> getUserIdsByOrgCostAccount(Long orgId, Long costAccountId, List<Long[]> orgCostAccountUserList){
        List<Long> result = new ArrayList<>(16);
        for (Long[] info : orgCostAccountUserList) {
            if (orgId.longValue() == info[0].longValue() && costAccountId.longValue() == info[1].longValue()
                    && info[2] != null && info[2] != 0) {
                result.add(info[2]);
            }
        }
        return result;
    }

    /**
     * Returns two maps in one outer map: "manuorg" (org to manufacturing orgs) and "costcenter"
     * (org to cost centers). Every org in acctOrgIds gets a key in both maps. For an org not set
     * up for multiple factories, the "manuorg" list stays empty.
     */
    public static Map<String, Map<Long, List<Long>>> getOrgAndSysImportCostCostCenterMap(List<Long> acctOrgIds, String appNum, String entityId) {
        //业务主体组织-制造组织-成本中心 、业务主体组织-成本中心 mapping
        Map<String, Map<Long, List<Long>>> resultMap = new HashMap<>(16);

        for (Long orgId : acctOrgIds) {
            List<Long> manuOrgList = new ArrayList<>();
            List<Long> costCenterIds = new ArrayList<>();
            // The multi-factory flag decides the source. With it, cost centers come from the
            // manufacturing orgs the current user may access for entityId and appNum. Without it,
            // they come straight from the accounting org.
            boolean isEnableMultiFactory  = kd.macc.cad.common.helper.OrgHelper.isOrgEnableMultiFactory(orgId);
            if (isEnableMultiFactory) {
                //获取人员在核算组织下所拥有制造业务组织权限
                if (CadEmptyUtils.isEmpty(manuOrgList)) {
                    manuOrgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appNum);
                }
                //通过业务组织获取归属成本中心
                Set<Long> centerIdsByManuOrgIds = getCenterIdsByManuOrgIds(orgId, manuOrgList, appNum);
                if (!CadEmptyUtils.isEmpty(centerIdsByManuOrgIds)) {
                    costCenterIds = new ArrayList<>(centerIdsByManuOrgIds);
                }
            } else {
                // 获取核算组织所属的成本中心
                costCenterIds = kd.macc.cad.common.helper.OrgHelper.getCostCentersByOrg(orgId);
            }
            // computeIfAbsent creates each inner map on the first org and reuses it for later
            // ones. A duplicate org id overwrites its earlier lists.
            resultMap.computeIfAbsent("manuorg", s -> new HashMap<>()).put(orgId, manuOrgList);
            resultMap.computeIfAbsent("costcenter", s -> new HashMap<>()).put(orgId, costCenterIds);
        }

        return resultMap;
    }

    /**
     * Finds cost centers in two queries. First it reads the cost centers mapped to the given
     * manufacturing orgs for this org and app. Then it keeps only those ids whose bos_costcenter
     * row has orgduty 4. An empty appId defaults to "sca".
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList, String appId) {

        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }

        Set<Long> centerIds = new HashSet<>(20);
        Set<Long> allCenterIds = new HashSet<>(20);
        Date nowTime = new Date();

        //获取归属当前制造组织的成本中心
        QFilter qFilter =new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in", manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appId);

        try (DataSet costCenterDs = QueryServiceHelper.queryDataSet("getCenterIdsByManuOrgIds",
                "cad_centermanuorg",
                "entryentity.costcenter as costcenterid",
                qFilter.toArray(), null)) {

            for (Row costCenter : costCenterDs) {
                allCenterIds.add(costCenter.getLong("costcenterid"));
            }
        }

        //看是否具备成本中心身份
        if (!CadEmptyUtils.isEmpty(allCenterIds)) {
            QFilter CCFilter = new QFilter("id", "in", allCenterIds);
            CCFilter.and(new QFilter("orgduty", "=", Long.valueOf(4L)));
            try (DataSet  basicCostCenterDs = QueryServiceHelper.queryDataSet("getCenterIds",
                    "bos_costcenter", "id", CCFilter.toArray(), null)) {
                for (Row costCenter : basicCostCenterDs) {
                    centerIds.add(costCenter.getLong("id"));
                }
            }
        }
        // When nothing qualifies, the set holds the single id -1 instead of being empty. Callers
        // therefore always get a non-empty set to use in an "in" filter.
        if (CadEmptyUtils.isEmpty(centerIds)) {
            centerIds.add(-1L);
        }
        return centerIds;
    }

    /**
     * Combines the filter from CostCenterHelper for this org with orgduty 4, and collects the
     * matching ids in query order. A null result gives an empty list.
     */
    private static List<Long> getCostCenterByOrg(Long orgId) {
        List<Long> result = new ArrayList<>();

        //根据组织获取有权限的成本中心
        QFilter orgFilter = CostCenterHelper.getCostCenterFilter(orgId, null, null, null);
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter[] {orgFilter, orgdutyFilter}, null);
        if (costCenters != null) {
            for (DynamicObject costCenter : costCenters) {
                result.add(costCenter.getLong("id"));
            }
        }
        return result;
    }

    /**
     * orgList and costAccountList are parallel lists: element i of each belongs together, and
     * costAccountList must be at least as long as orgList. A null or 0 account means every cost
     * account returned by StartCostHelper for that org and appNum.
     */
    public static Map<Long, List<Long>> getOrgCostAccountMap(List<Long> orgList, List<Long> costAccountList, String appNum) {
        Map<Long, List<Long>> orgCostAccountMap = new HashMap<>(16);
        for (int i = 0; i < orgList.size(); i++) {
            Long orgId = orgList.get(i);
            Long costAccount = costAccountList.get(i);
            // This branch replaces the whole list for the org. For example, orgs [10, 10] with
            // accounts [5, 0] first give {10: [5]} and then {10: all of org 10's accounts}. With
            // accounts [0, 5] the single account 5 is appended to the full list, so it may appear
            // twice.
            if (costAccount == null || costAccount == 0) {
                DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, Boolean.FALSE, appNum);
                List<Long> ids = costAccounts.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                orgCostAccountMap.put(orgId, ids);
            }
            else {
                // An explicit account is appended to the list the org already has, so several rows
                // for one org collect their accounts together.
                List<Long> costAccountIds = orgCostAccountMap.get(orgId);
                if (costAccountIds == null) {
                    costAccountIds = new ArrayList<>(1);
                }
                costAccountIds.add(costAccount);
                orgCostAccountMap.put(orgId, costAccountIds);
            }
        }
        // Each org's list is reordered before returning, so callers get accounts with the
        // eliminPrice ones last.
        return getOrderAccount(orgCostAccountMap);
    }

    /**
     * Builds a new map with the same keys. In each list, cost accounts whose group cost setting
     * has grpcostscen "eliminPrice" are appended at the end, and all others are inserted at the
     * front. Example: input [A, B, C] with only B eliminPrice gives [A], then [A, B], then [C, A,
     * B]. Non-eliminPrice accounts therefore end up in reverse input order.
     */
    private static Map<Long, List<Long>> getOrderAccount(Map<Long, List<Long>> orgAccountMap) {
        List<Long> costaccountIds = new ArrayList<>(10);
        for (Map.Entry<Long, List<Long>> entry : orgAccountMap.entrySet()){
            costaccountIds.addAll(entry.getValue());
        }
        // 查出集团成本场景为eliminPrice的账簿，这些账簿排在最后
        QFilter grpFilter = new QFilter("grpcostscen", "=", "eliminPrice")
                .and("costaccount", "in", costaccountIds);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_grpcostsetting",
                "costaccount", new QFilter[] {grpFilter});
        // One query covers the accounts of all orgs. An account listed under two orgs is looked up
        // once and placed the same way in both lists.
        Set<Long> cropCASet = new HashSet(10);
        for(DynamicObject dyn : dynamicObjectCollection){
            cropCASet.add(dyn.getLong("costaccount"));
        }
        Map<Long, List<Long>> accountMap = new HashMap<Long,List<Long>>(10);
        for (Map.Entry<Long, List<Long>> entry : orgAccountMap.entrySet()){
            List<Long> accountIds = accountMap.computeIfAbsent(entry.getKey(), t -> {
                return new ArrayList(3);
            });
            for(Long costaccountId : entry.getValue()){
                if(cropCASet.contains(costaccountId)){
                    accountIds.add(costaccountId);
                } else{
                    accountIds.add(0, costaccountId);
                }
            }
        }
        return accountMap;
    }

    /**
     * 保存执行日志
     */
    private static void writeSchemeLog(AutoExecSchemeDTO autoExecSchemeDTO) {
        // Copies the SchemeLog header fields and the DTO's app number and executor into a new
        // sca_schemelog record. Each SchemeLogDetail becomes an entryentity row, and each of its
        // SchemeLogSubDetail items becomes a subentryentity row under that entry.
        SchemeLog schemeLog = autoExecSchemeDTO.getSchemeLog();
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("sca_schemelog");
        dObj.set("scheme", schemeLog.getSchemeId());
        dObj.set("starttime", schemeLog.getStarttime());
        dObj.set("endtime", schemeLog.getEndtime());
        dObj.set("executeresult", schemeLog.getExecuteResult());
        dObj.set("appnum", autoExecSchemeDTO.getAppnum());
        dObj.set("executor", autoExecSchemeDTO.getExecutor());
        dObj.set("executetype", schemeLog.getExecuteType());
        // The duration is worked out from the same start and end times stored above, so the text
        // always agrees with them.
        dObj.set("executetime", getEexcuteTime(schemeLog.getStarttime(),schemeLog.getEndtime()));
        DynamicObjectCollection entryentity = dObj.getDynamicObjectCollection("entryentity");
        List<SchemeLogDetail> schemeLogDetail = schemeLog.getSchemeLogDetail();
        // Detail rows are written in the order they were added during the run.
        for (SchemeLogDetail logDetail : schemeLogDetail) {
            DynamicObject entry = entryentity.addNew();
            entry.set("businessname", logDetail.getBusinessname());
            entry.set("opername", logDetail.getOpername());
            entry.set("detail", logDetail.getDetail());
            //子单据
            List<SchemeLogSubDetail> schemeLogSubDetail = logDetail.getSchemeLogSubDetail();
            // The sub-entry collection is only read when sub-details exist. Details added through
            // the five-argument buildSchemeLogDetail overload have none.
            if(!CadEmptyUtils.isEmpty(schemeLogSubDetail)) {
                DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                for (SchemeLogSubDetail subDetail : schemeLogSubDetail) {
                    DynamicObject subEntry = subEntryEntity.addNew();
                    subEntry.set("org", subDetail.getOrgId());
                    subEntry.set("costcenter", subDetail.getCostCenterId());
                    subEntry.set("costaccount", subDetail.getCostAccountId());
                    subEntry.set("successqty", subDetail.getSuccessqty());
                }
            }
        }
        //清理7天前日志
        Date delDate = DateUtils.getLastSeveralDay(schemeLog.getStarttime(), -7);
        // The cutoff comes from DateUtils.getLastSeveralDay with an offset of -7 from this run's
        // start time. The filter has no scheme condition, so it removes old log rows of every
        // scheme, not only this one.
        QFilter delDateQF = new QFilter("starttime", "<", delDate);
        DeleteServiceHelper.delete("sca_schemelog", new QFilter[] {delDateQF});
        // Saving comes after the delete. The new row's start time is the base of the cutoff, so it
        // is not older than the cutoff.
        SaveServiceHelper.save(new DynamicObject[] { dObj });
    }


    /**
     * 设置执行日志中执行结果及执行明细
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String executeResult, String entityName, String operKey, String detail, List<SchemeLogSubDetail> schemeLogSubDetail) {
        //响应结果
        if (executeResult != null) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }
        //对执行日志明细项进行赋值
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        // The map is rebuilt on each call. Both entityName and operKey must be keys in it, because
        // the looked-up LocaleString is used directly with toString.
        Map<String, LocaleString> bussinessAndOperKeyNameMap = getBussinessAndOperKeyNameMap();
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        schemeLogDetail.setBusinessname(bussinessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(bussinessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        // The caller's sub-detail list is stored as given. writeSchemeLog later turns each of its
        // items into a sub-entry row.
        schemeLogDetail.setSchemeLogSubDetail(schemeLogSubDetail);
        schemeLogDetailList.add(schemeLogDetail);
    }


    /**
     * 设置执行日志中执行结果及执行明细
     */
    public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String executeResult, String entityName, String operKey, String detail) {
        //响应结果
        if (executeResult != null) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(executeResult);
        }
        //对执行日志明细项进行赋值
        List<SchemeLogDetail> schemeLogDetailList = autoExecSchemeDTO.getSchemeLog().getSchemeLogDetail();
        Map<String, LocaleString> bussinessAndOperKeyNameMap = getBussinessAndOperKeyNameMap();
        SchemeLogDetail schemeLogDetail = new SchemeLogDetail();
        schemeLogDetail.setBusinessname(bussinessAndOperKeyNameMap.get(entityName).toString());
        schemeLogDetail.setOpername(bussinessAndOperKeyNameMap.get(operKey).toString());
        schemeLogDetail.setDetail(detail);
        schemeLogDetailList.add(schemeLogDetail);
    }

    /**
     * 从ExecuteResult中获取正确或错误信息的msg
     */
    public static String getMsgFromExecuteResult(ExecuteResult executeResult) {
        // Chooses the success map or the failure map by isSuccess. It returns the value of the
        // first entry that map's iterator yields, so the result depends on that map's iteration
        // order. An empty map makes next() throw NoSuchElementException.
        Map<String, String> info;
        if (executeResult.isSuccess()) {
            info = executeResult.getSuccessInfo();
        }
        else {
            info = executeResult.getFalseInfo();
        }
        Map.Entry<String,String> msgMap = info.entrySet().iterator().next();
        return msgMap.getValue();
    }

    /**
     * 根据实体和Id获取name
     */
    public static String getNameById(String entityName, Long id) {
        // Queries only the name field of the row with the given id in the given entity. It returns
        // an empty string when there is no such row.
        DynamicObject query = QueryServiceHelper.queryOne(entityName,"name", new QFilter[] {new QFilter("id","=",id)});
        return query == null ? "" : query.getString("name");
    }

    /**
     * 构建AutoExecSchemeDTO，输入参数
     */
    private static void buildAutoExecSchemeDTO(DynamicObject scheme, AutoExecSchemeDTO autoExecSchemeDTO, Object userId, Object appId) {
        // A null appId becomes the empty string. Any other object is stored through toString.
        autoExecSchemeDTO.setAppnum(appId == null ? "" : appId.toString());
        // A passed userId wins over the scheme's executor. It is converted through its string
        // form, so it must be a decimal number or Long.parseLong throws NumberFormatException.
        autoExecSchemeDTO.setExecutor(userId == null ? scheme.getLong("executor.id") : Long.parseLong(String.valueOf(userId)));
        DynamicObjectCollection operationentry = scheme.getDynamicObjectCollection("entryentity");
        List<String[]> entityAndOperKeyList = new ArrayList<>(operationentry.size());
        for (DynamicObject operInfo : operationentry) {
            // Each operation row becomes a pair: [0] the business type (an entity key such as
            // cad_costobject) and [1] the number of the autoexecoper reference. The pairs keep the
            // row order of entryentity.
            String[] entityAndOperKeyArr = new String[2];
            entityAndOperKeyArr[0] = operInfo.getString("businesstype");
            entityAndOperKeyArr[1] = operInfo.getString("autoexecoper.number");
            entityAndOperKeyList.add(entityAndOperKeyArr);
        }
        autoExecSchemeDTO.setEntityAndOperKeyList(entityAndOperKeyList);
        DynamicObjectCollection orgentry = scheme.getDynamicObjectCollection("orgentry");
        List<Long[]> orgCostAccountUserList = new ArrayList<>(orgentry.size());
        for (DynamicObject orgentryInfo : orgentry) {
            // The triple layout [org id, cost account id, user id] is what getTargetList,
            // getUserIdsByOrg and getUserIdsByOrgCostAccount index into.
            Long[] orgCostAccountUserArr = new Long[3];
            orgCostAccountUserArr[0] = orgentryInfo.getLong("org.id");
            orgCostAccountUserArr[1] = orgentryInfo.getLong("costaccount.id");
            orgCostAccountUserArr[2] = orgentryInfo.getLong("user.id");
            orgCostAccountUserList.add(orgCostAccountUserArr);
        }
        autoExecSchemeDTO.setOrgCostAccountUserList(orgCostAccountUserList);
    }

    /**
     * 获取格式化用时，格式为00:00:00
     */
    private static String getEexcuteTime(Date startTime, Date endTime) {
        try {
            // 用结束时间减去开始时间
            long diff = endTime.getTime() - startTime.getTime();
            // 计算相差的小时数
            long hours = diff / (1000 * 60 * 60);
            // 计算相差的分钟数
            long minutes = (diff - hours * (1000 * 60 * 60)) / (1000 * 60);
            // 计算相差的秒数
            long seconds = (diff - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;

            // Runs shorter than one second would show as 00:00:00. They are reported as one second
            // instead, so 400 ms becomes "00:00:01".
            if (hours == 0 && minutes == 0 && seconds == 0) {
                seconds = 1;
            }

            // 将结果格式化为字符串
            return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        } catch (Exception e) {
            logger.error(e);
            return "00:00:00";
        }
    }

}
