/*
 * Validates custom cost driver bills before they are saved. Each rule it breaks is reported as an
 * error on that bill. First it reads the id of every stored bill, keyed by bill number and cost
 * account, to catch duplicate numbers. It also gathers each incoming bill's entry materials per
 * org and cost account, then narrows each set with CostObjectHelper.getHasAuxptyDimMat. The main
 * loop then runs header checks, where each failure adds a fatal error and skips the bill, and then
 * entry checks chosen by the cost driver's allocation class, which stop at the first bad entry.
 * Last, for multi-factory orgs outside the "pct" app, it checks that benefiting cost centers have
 * a manufacturing org mapping.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The platform runs validate once per save batch, and the bills come from getDataEntities.
 */
public class DiyCostDriverSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(DiyCostDriverSaveValidator.class);
    /**
     * These values are compared with the cost driver's allocclass field and pick which header and
     * entry rules apply.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECTJOIN = "COSTOBJECTJOIN";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String MATERIALGROUP = "MATERIALGROUP";
    private static final String MATERIAL = "MATERIAL";
    private static final String PROCESS = "PROCESS";


    /**
     * Both maps are built before the per-bill loop so the database and helper are called once per
     * batch, not once per bill. Every check in the loop reads only these maps, the bill itself and
     * the org or process helpers.
     */
    public void validate() {
        // existing bills keyed by "billno@costaccount"
        Map<String, Long> billnoMap = new HashMap<>();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The query has no filter, so it reads every saved bill. If two rows share a key, the
        // later row's id replaces the earlier one.
        DynamicObjectCollection billnos = QueryServiceHelper.query("sca_diycostdriver", "id,billno,costaccount", null);
        for (DynamicObject bill : billnos) {
            Long id = bill.getLong("id");
            String billno = bill.getString("billno");
            String costAccount = bill.getString("costaccount");
            // The key must take the same form as billnoKey built in the main loop,
            // "billno@costaccount", so that duplicate numbers are detected per cost account.
            billnoMap.put(billno + "@" + costAccount, id);
        }
        // materials per "org@costaccount", later narrowed to those with cost-affecting auxiliary properties
        Map<String, Set<Long>> orgCostAccountMatMap = new HashMap<>(16);
        // All entries with a material are collected here, whatever the allocation class. Only
        // material-class bills read the result later.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject diyBill = dataEntity.getDataEntity();
            long orgId = diyBill.getLong("org.id");
            long costAccountId = diyBill.getLong("costaccount.id");
            List<DynamicObject> entryentity = diyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                DynamicObject material = entry.getDynamicObject("matnum");
                // Entries with no material, or a material whose id is empty, add nothing, so a
                // bill with no materials gets no key in the map.
                if (material != null && !CadEmptyUtils.isEmpty(material.getLong("id"))) {
                    orgCostAccountMatMap.computeIfAbsent(orgId + "@" + costAccountId, k -> new HashSet<>()).add(material.getLong("id"));
                }
            }
        }
        // Replacing the value of a key that already exists is not a structural change to the
        // HashMap, so the put inside this loop does not disturb the iteration.
        for (Map.Entry<String, Set<Long>> entry : orgCostAccountMatMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split("@");
            // For example, key "100@200" is split into org 100 and cost account 200, and that
            // key's set is replaced by the subset the helper returns.
            Set<Long> hasAuxptyDimMat = CostObjectHelper.getHasAuxptyDimMat(Long.parseLong(split[0]), Long.parseLong(split[1]), entry.getValue(), false);
            orgCostAccountMatMap.put(key, hasAuxptyDimMat);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject diyBill = dataEntity.getDataEntity();
            String billno = diyBill.getString("billno");
            long orgId = diyBill.getLong("org.id");
            long costAccountId = diyBill.getLong("costaccount.id");
            String appNum = diyBill.getString("appnum");
            long id = diyBill.getLong("id");
            String costcentName = diyBill.getString("costcenter.name");
            String billnoKey = billno + "@" + costAccountId;
            // The number is a duplicate only if another bill with a different id holds it. When an
            // existing bill is saved again, its own stored row has the same id, so it passes.
            if (billnoMap.get(billnoKey) != null && !billnoMap.get(billnoKey).equals(id)) {
                this.addFatalErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("“单据编号”已存在，请修改。",
                                        "DiyCostDriverSaveOpPlugin_0", "macc-sca-form", new Object[0])));
                continue;
            }
            // The rest of the checks depend on the driver's allocclass and processsettings, so a
            // bill without a driver cannot be checked further.
            DynamicObject costdriver = diyBill.getDynamicObject("costdriver");
            if (CadEmptyUtils.isEmpty(costdriver)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("不满足条件，成本动因为必录。",
                        "DiyCostDriverSaveOpPlugin_17", "macc-sca-form", new Object[0]));
                continue;
            }
            String allocClass = costdriver.getString("allocclass");
            boolean isMaterialGroup = MATERIALGROUP.equals(allocClass);
            boolean isMaterialCostDriver = MATERIAL.equals(allocClass);
            boolean isProcessCostDriver = PROCESS.equals(allocClass);
            // A process-level driver is allowed only when the bill's cost account has process
            // costing turned on.
            if (isProcessCostDriver && !ProcessCostHelper.isEnableProcessCost(costAccountId)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前成本账簿未开启“核算工序成本”。",
                        "DiyCostDriverSaveOpPlugin_16", "macc-sca-form", new Object[0]));
                continue;
            }
            DynamicObject costcenter = diyBill.getDynamicObject("costcenter");
            Object costCenterGroup = diyBill.get("costcentergroup");
            // Only the COSTOBJECT and COSTOBJECTJOIN classes need a cost center or group at this
            // point. The multi-factory branch below adds its own rule.
            if (CadEmptyUtils.isEmpty(costcenter) && costCenterGroup == null
                    && (COSTOBJECT.equals(allocClass) || COSTOBJECTJOIN.equals(allocClass))) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("请填写“成本中心”或“成本中心组”。", "DiyCostDriverSaveOpPlugin_1",
                                "macc-sca-form", new Object[0]));
                continue;
            }
            if (costCenterGroup != null) {
                // A group whose org id is empty is accepted. Otherwise the group's org must equal
                // the bill's org.
                long groupOrgId = ((DynamicObject) costCenterGroup).getDynamicObject("org").getLong("id");
                if (!CadEmptyUtils.isEmpty(groupOrgId) && groupOrgId != orgId) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("成本中心组不属于当前核算组织。",
                                    "DiyCostDriverSaveOpPlugin_14", "macc-sca-form", new Object[0]));
                    continue;
                }
            }
            DynamicObject manuorg = diyBill.getDynamicObject("manuorg");
            boolean isOrgEnableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            // The manufacturing org and cost center rules for multi-factory orgs are skipped when
            // appnum is "pct". The cost center mapping check after the entry loop is skipped the
            // same way.
            if (!"pct".equals(appNum)) {
                if (isOrgEnableMulFactory) {
                    if (CadEmptyUtils.isEmpty(manuorg)) {
                        this.addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString(
                                        "保存失败。不满足条件：核算组织开启多工厂核算时，生产组织为必录。",
                                        "DiyCostDriverSaveOpPlugin_2", "macc-sca-form", new Object[0]));
                        continue;
                    }
                    // The result of checkOrgFunction is passed to getAllToOrg as its last
                    // argument. The bill's manufacturing org must be in the returned list.
                    boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(orgId, "04");
                    List<Long> manuOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, isProduce);
                    if (CadEmptyUtils.isEmpty(manuOrgIds) || !manuOrgIds.contains(manuorg.getPkValue())) {
                        this.addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString("当前生产组织与核算组织无关联关系。",
                                        "DiyCostDriverSaveOpPlugin_3", "macc-sca-form", new Object[0]));
                        continue;
                    }
                    // Material, material group and process drivers are exempt, because their
                    // entries name materials, groups or process data instead of cost centers.
                    if (CadEmptyUtils.isEmpty(costcenter) && costCenterGroup == null && !isMaterialCostDriver && !isMaterialGroup && !isProcessCostDriver) {
                        this.addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString(
                                        "保存失败。不满足条件：核算组织开启多工厂核算时，成本中心为必录。",
                                        "DiyCostDriverSaveOpPlugin_4", "macc-sca-form", new Object[0]));
                        continue;
                    }
                }
            }
            // An empty entry list is reported but does not use continue. The else branch is
            // skipped, so the mapping check does not run for this bill.
            List<DynamicObject> entryentity = diyBill.getDynamicObjectCollection("entryentity");
            String processSettings = costdriver.getString("processsettings");
            if (entryentity.size() == 0) {
                this.addFatalErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("保存失败，请至少维护一条明细信息。",
                                "DiyCostDriverSaveOpPlugin_5", "macc-sca-form", new Object[0]), costcentName));
            } else {
                // benefcostcenterSet finds repeated benefiting cost centers under the COSTCENTER
                // class. centerMap keeps, for each benefiting center whose orgduty number is "4"
                // or "5", the last entry naming it, for the mapping check.
                Set<Long> benefcostcenterSet = new HashSet<>(16);
                Map<Long, DynamicObject> centerMap = new HashMap<>(16);
                boolean validateEntryEntitySuccess = true;
                // stops at the first invalid entry
                for (DynamicObject entry : entryentity) {
                    if (isMaterialCostDriver) {
                        DynamicObject material = entry.getDynamicObject("matnum");
                        if (CadEmptyUtils.isEmpty(material)) {
                            this.addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString(
                                            "保存失败。不满足条件：成本动因的分配层级为物料级，物料编码为必录。",
                                            "DiyCostDriverSaveOpPlugin_6", "macc-sca-form", new Object[0]));
                            validateEntryEntitySuccess = false;
                            break;
                        }
                        // The key is present here because the first pass added this entry's
                        // material under the same org and cost account.
                        Set<Long> affectPriceMats = orgCostAccountMatMap.get(orgId + "@" + costAccountId);
                        Boolean isAffectPrice = affectPriceMats.contains(material.getLong("id"));
                        // A material with no cost-affecting auxiliary property needs no matauxpty,
                        // so the entry passes.
                        if (!isAffectPrice) {
                            continue;
                        }
                        DynamicObject matAuxpty = entry.getDynamicObject("matauxpty");
                        if (CadEmptyUtils.isEmpty(matAuxpty)) {
                            this.addFatalErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("保存失败，【%1$s/%2$s】启用了影响成本的辅助属性，请填写辅助属性。",
                                            "DiyCostDriverSaveOpPlugin_7", "macc-sca-form", new Object[0]),
                                    material.getString("number"), material.getString("name")));
                            validateEntryEntitySuccess = false;
                            break;
                        }
                    } else if (isMaterialGroup) {
                        DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                        if (CadEmptyUtils.isEmpty(materialGroup)) {
                            validateEntryEntitySuccess = false;
                            this.addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString(
                                            "保存失败。不满足条件：成本动因的分配层级为物料分类级，物料分类为必录。",
                                            "DiyCostDriverSaveOpPlugin_9", "macc-sca-form", new Object[0]));
                            break;
                        }
                    } else if (isProcessCostDriver) {
                        boolean success = false;
                        // Each known setting requires its own entry field. A setting not listed
                        // leaves success false, so the entry is rejected.
                        switch (processSettings) {
                            case "OPROPERATION":
                                success = !CadEmptyUtils.isEmpty(entry.getDynamicObject("oproperation"));
                                break;
                            case "WORKSTATION":
                                success = !CadEmptyUtils.isEmpty(entry.getDynamicObject("workstation"));
                                break;
                            case "OPRDESCRIPTION":
                                success = !CadEmptyUtils.isEmpty(entry.getString("oprdescription"));
                                break;
                            case "OPRNO":
                                DynamicObject processentryid = entry.getDynamicObject("processentryid");
                                String processseq = entry.getString("processseq");
                                String oprno = entry.getString("oprno");
                                DynamicObject costObject = entry.getDynamicObject("costobject");
                                // When processentryid is empty but the cost object, sequence and
                                // operation number are all filled, the entry is resolved from the
                                // process structure instead.
                                if (!CadEmptyUtils.isEmpty(processseq) && !CadEmptyUtils.isEmpty(oprno) && costObject != null && processentryid == null) {
                                    processentryid = getProcessEntryId(costObject, processseq, oprno);
                                }
                                logger.info("cost_object -> {}, process_seq -> {}, opr_no -> {}, process_entry_id -> {}", costObject == null ? null : costObject.getPkValue(),
                                        processseq, oprno, processentryid == null ? null : processentryid.getPkValue());
                                // The entry passes only if the cost object, a resolved process
                                // entry, the sequence and the operation number are all present.
                                success = costObject != null && processentryid != null && !CadEmptyUtils.isEmpty(processseq) && !CadEmptyUtils.isEmpty(oprno);
                                break;
                        }
                        if (!success) {
                            this.addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString(
                                            "保存失败，不满足条件：成本动因的分配层级为工序时，工序信息为必录。",
                                            "DiyCostDriverSaveOpPlugin_15", "macc-sca-form", new Object[0]));
                            validateEntryEntitySuccess = false;
                            break;
                        } else {
                            continue;
                        }
                    } else {
                        DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
                        if (CadEmptyUtils.isEmpty(benefCostcenter)) {
                            this.addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString(
                                            "保存失败。不满足条件：成本动因的分配层级为成本中心或成本核算对象时，受益成本中心为必录。",
                                            "DiyCostDriverSaveOpPlugin_10", "macc-sca-form", new Object[0]));
                            validateEntryEntitySuccess = false;
                            break;
                        }
                        // Duplicate benefiting cost centers are rejected only under COSTCENTER.
                        // For example, two entries that both name center id 7 fail on the second
                        // entry.
                        if (COSTCENTER.equals(allocClass)) {
                            if (benefcostcenterSet.contains(benefCostcenter.getLong("id"))) {
                                this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "保存失败，分配层级为成本中心时，明细信息中受益成本中心不能重复，请重新选择。",
                                        "DiyCostDriverSaveOpPlugin_11", "macc-sca-form", new Object[0])));
                                validateEntryEntitySuccess = false;
                                break;
                            } else {
                                benefcostcenterSet.add(benefCostcenter.getLong("id"));
                            }
                        } else {
                            // Classes other than COSTCENTER also need a cost object on every
                            // entry.
                            DynamicObject costobject = entry.getDynamicObject("costobject");
                            if (CadEmptyUtils.isEmpty(costobject)) {
                                this.addFatalErrorMessage(dataEntity,
                                        ResManager.loadKDString(
                                                "保存失败。不满足条件：成本动因的分配层级为成本核算对象时，成本核算对象为必录。",
                                                "DiyCostDriverSaveOpPlugin_12", "macc-sca-form", new Object[0]));
                                validateEntryEntitySuccess = false;
                                break;
                            }
                        }
                        // By this point benefCostcenter is known to be non-empty. Only centers
                        // with orgduty number "4" or "5" go on to the mapping check.
                        if ((!CadEmptyUtils.isEmpty(benefCostcenter) && "4".equals(benefCostcenter.getString("orgduty.number"))) || "5".equals(benefCostcenter.getString("orgduty.number"))) {
                            centerMap.put(benefCostcenter.getLong("id"), entry);
                        }
                    }
                }
                // benefiting cost centers must be mapped to a manufacturing org
                if (!"pct".equals(appNum)) {
                    // The mapping check runs only when every entry passed and the org uses
                    // multi-factory costing.
                    if (validateEntryEntitySuccess && isOrgEnableMulFactory) {
                        // Material-class bills skip this check because their entries are not read
                        // for benefiting cost centers.
                        if (!isMaterialCostDriver) {
                            Set<Long> centerIds = centerMap.keySet();
                            // With no qualifying centers there is nothing to check. The continue
                            // moves on to the next bill.
                            if (centerIds.isEmpty()) {
                                continue;
                            }
                            // The returned set holds the ids of centers that have a mapping. Every
                            // center in centerMap that is missing from it is reported.
                            Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
                            StringJoiner joiner = new StringJoiner("；");
                            for (Map.Entry<Long, DynamicObject> entry : centerMap.entrySet()) {
                                Long key = entry.getKey();
                                if (!centerManuOrgByIds.contains(key)) {
                                    DynamicObject value = entry.getValue();
                                    // For example, two unmapped centers give the text
                                    // "【C01/Name1】；【C02/Name2】", which is placed in the message.
                                    joiner.add("【" + value.getDynamicObject("benefcostcenter").getString("number")
                                            + "/" + value.getDynamicObject("benefcostcenter").getString("name") + "】");
                                }
                            }
                            String message = joiner.toString();
                            if (StringUtils.isNotBlank(message)) {
                                // This rule is reported with addErrorMessage, while every other
                                // rule in this validator uses addFatalErrorMessage.
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "保存失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。",
                                                "DiyCostDriverSaveOpPlugin_13", "macc-sca-form", new Object[0]), message));
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up a process structure row whose mftorderentryid equals the cost object's probill and
     * whose operation number and sequence match. Only the id is read. The caller treats a null
     * result as a failed entry.
     */
    private DynamicObject getProcessEntryId(DynamicObject costObject, String processSeq, String oprNo) {
        QFilter filter = new QFilter("mftorderentryid", "=", costObject.getLong("probill"));
        filter.and("oprno", "=", oprNo);
        filter.and("processseq", "=", processSeq);
        return QueryServiceHelper.queryOne("cad_processstructure", "id", new QFilter[]{filter});
    }


}
