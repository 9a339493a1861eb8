/*
 * Checks each fee allocation standard bill in an operation batch and attaches error messages to
 * the bills that break a rule. validate runs a short-circuit chain of per-bill checks. Each check
 * returns true once it has reported an error, so the later checks for that bill are skipped, and
 * the two dimension checks must pass before the rest of the chain runs. Three collections built in
 * validate are shared across the batch: display names of dimension combo values, a
 * per-organization multi-factory flag, and keys of cost-center combinations already seen. Several
 * checks query stored bills and cost center groups through QueryServiceHelper, and submit and
 * audit finish with a batch-wide check that cost centers have a cost center to production
 * organization mapping.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaAllocEnum;

/**
 * @Description: 实际费用分配标准相关校验
 */
public class MfgFeeAllocStdSaveValidator extends AbstractValidator {
    /**
     * Dimension keys that verifyAllocDim skips, so they may be chosen even when the target bill
     * types have no field with that key.
     */
    private static final List<String> SYS_ALLOC_DIM = Lists.newArrayList("wbs", "projectnumber", "tracknumber", "lot");

    // 保存校验
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Holds "center@org@account@manuorg" keys from bills checked earlier in this batch. This
        // lets verifyMfgFeeAllocStd report two bills in one batch that claim the same combination
        // before either of them is stored.
        Set<String> excludeKeys = new HashSet<>(dataEntities.length);

        // Caches, per accounting org id, whether multi-factory is enabled, so an org shared by
        // several bills is looked up only once.
        Map<Long, Boolean> enableManorgMap = new HashMap<>();

        // Metadata of the bill types on which a chosen dimension must exist. verifyAllocDim looks
        // up each dimension key as a property name in these types.
        MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
        MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");
        MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");
        MainEntityType allocStdEntityType = EntityMetadataCache.getDataEntityType("sca_mfgfeeallocstdnew");

        // Filled lazily by getComboName with each combo value and its localized name, and shared
        // by all bills in the batch.
        Map<String, String> comboNameMap = new HashMap<>(4);
        IDataEntityProperty allocDimProperty = allocStdEntityType.findProperty("allocdim");
        // Items from both the allocation and import dimension fields are merged into one list, so
        // a display name can be found for a value from either field. A missing property simply
        // adds nothing.
        List<ValueMapItem> comboItems = new ArrayList<>();
        if (allocDimProperty != null) {
            comboItems.addAll(((MulComboProp) allocDimProperty).getComboItems());
        }
        allocDimProperty = allocStdEntityType.findProperty("importdim");
        if (allocDimProperty != null) {
            comboItems.addAll(((MulComboProp) allocDimProperty).getComboItems());
        }

        // Both dimension fields must pass before any other check runs. A failing dimension check
        // reports its own errors, and the bill then skips everything else in the loop body.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            boolean allocDimCheckPass = verifyAllocDim(extendedDataEntity, "allocdim", comboItems, comboNameMap,
                    mfgFeeBillEntityType, nonProdEntityType, basicEntityType, allocStdEntityType);
            if (allocDimCheckPass) {
                // 导入维度校验
                allocDimCheckPass = verifyAllocDim(extendedDataEntity, "importdim", comboItems, comboNameMap,
                        mfgFeeBillEntityType, nonProdEntityType, basicEntityType, allocStdEntityType);
                // Order matters here: each check returns true after adding an error, and || stops
                // at that point, so at most one of these checks reports per bill. For example, a
                // bill with no production organization under multi-factory fails verifyManuorg and
                // is never checked for a duplicate number.
                if (!allocDimCheckPass || verifyManuorg(extendedDataEntity, dataEntity, enableManorgMap)
                        || verifyBillNumber(extendedDataEntity, dataEntity)
                        || verifyAllocMethod(extendedDataEntity, dataEntity)
                        || verifyCostCenter(extendedDataEntity, dataEntity)
                        || verifyMfgFeeAllocStd(extendedDataEntity, dataEntity, excludeKeys)
                        || verifyAuxEntry(extendedDataEntity, dataEntity)
                        || verifyMustInputEntry(extendedDataEntity, dataEntity)
                        || verifySubElementEntry(extendedDataEntity, dataEntity)
                        || !verifyRepeatEntry(extendedDataEntity, dataEntity)) {
                    continue;
                }
            }
        }
        // 校验收益方成本中心或成本中心组下的成本中心是否维护了成本中心与生产组织对应表
        checkCenter(dataEntities, operateKey);
    }

    /**
     * Splits the field's comma-separated dimension keys. Each non-system key must be a property of
     * the collected-fee bill and of the non-production allocation bill, and also of the basic
     * production bill when the allocation type is basic production. Every missing property adds
     * its own message, and the result is false if any property was missing.
     */
    private boolean verifyAllocDim(ExtendedDataEntity extendedDataEntity, String field, List<ValueMapItem> comboItems,
                                   Map<String, String> comboNameMap, MainEntityType mfgFeeBillEntityType,
                                   MainEntityType nonProdEntityType, MainEntityType basicEntityType, MainEntityType allocStdEntityType) {
        boolean allocDimCheckPass = true;
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String allocDim = dataEntity.getString(field);
        // An empty field passes with no checks.
        if (CadEmptyUtils.isEmpty(allocDim)) {
            return allocDimCheckPass;
        }
        String allocMold = dataEntity.getString("allocmold");
        String[] split = allocDim.split(",");
        // Only a value holding two or more keys is compared against the bill types; a lone key
        // passes untouched. Example: "wbs,abc" skips wbs and checks abc against each bill type.
        if (split.length > 1) {
            for (String arr : split) {
                if (CadEmptyUtils.isEmpty(arr) || SYS_ALLOC_DIM.contains(arr)) {
                    continue;
                }
                // Display name used in the messages. It is empty when the key has no combo item.
                String allocDimShowName = getComboName(comboItems, comboNameMap, arr);
                // 实际费用归集单据未增加标识为XX的XX维度字段，分配标准分配维度或维度值同步不允许设置XX维度。
                if (mfgFeeBillEntityType.findProperty(arr) == null) {
                    allocDimCheckPass = false;
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                "实际费用归集单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。",
                                "MfgFeeAllocStdSaveValidator_42", "macc-sca-form"), arr, allocDimShowName,
                        allocDimShowName));
                }
                if (nonProdEntityType.findProperty(arr) == null) {
                    allocDimCheckPass = false;
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                "非生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。",
                                "MfgFeeAllocStdSaveValidator_43", "macc-sca-form"), arr, allocDimShowName,
                        allocDimShowName));
                }
                if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold) && basicEntityType.findProperty(arr) == null) {
                    allocDimCheckPass = false;
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                "基本生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。",
                                "MfgFeeAllocStdSaveValidator_44", "macc-sca-form"), arr, allocDimShowName,
                        allocDimShowName));
                }
            }
        }
        return allocDimCheckPass;
    }

    /**
     * Returns the localized name for a combo value. On a cache miss it walks every item and stores
     * each item's name in the shared map, so later lookups of any known value are map hits. A
     * value not among the items returns "" and stays uncached, so it causes a full walk every
     * time.
     */
    private String getComboName(List<ValueMapItem> comboItems, Map<String, String> comboNameMap, String arr) {
        if (comboNameMap.containsKey(arr)) {
            return comboNameMap.get(arr);
        }
        String comboName = "";
        for (ValueMapItem combo : comboItems) {
            comboNameMap.put(combo.getValue(), combo.getName().getLocaleValue());
            if (combo.getValue().equals(arr)) {
                comboName = combo.getName().getLocaleValue();
            }
        }
        return comboName;
    }

    /*
     * 收益方分录行校验
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean verifyRepeatEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Chooses which sub-entry field identifies the party: the benefiting cost center when the
        // bill is beneficiary-based, otherwise the cost center group.
        boolean isBeneficiary = dataEntity.getBoolean("isbeneficiary");

        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
        int rowIndex = 1;
        boolean isRepeat = false;
        for (DynamicObject entry : entrys) {
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
            // Rebuilt for every entry row. The same center under two different entry rows is
            // therefore not a duplicate; only repeats within one row's sub-entries count.
            Map<Long, List<String>> entryMapIndex = new HashMap<>(16);
            int subRowIndex = 1;
            for (DynamicObject subentry : subEntrys) {
                // Master ids are compared, so two references that share a master id count as the
                // same center.
                long costCenterId = isBeneficiary ? subentry.getLong("benefcostcenter.masterid")
                        : subentry.getLong("centergroup.masterid");
                // Sub rows with no center are skipped, but subRowIndex still advances, so the
                // reported numbers match the displayed rows.
                if (costCenterId != 0) {
                    entryMapIndex.computeIfAbsent(costCenterId, s -> new ArrayList<>()).add(String.valueOf(subRowIndex));
                }
                subRowIndex++;
            }
            StringBuffer sb = new StringBuffer();
            // Each center that appears in two or more rows contributes all its row numbers.
            // Example: sub rows 1 and 3 both hold center 9, which gives "1，3，"; the trailing
            // separator is cut when formatting, leaving "1，3". When several centers repeat, their
            // groups are appended in HashMap order.
            if (entryMapIndex.size() > 0) {
                Iterator<List<String>> iterator = entryMapIndex.values().iterator();
                while (iterator.hasNext()) {
                    List<String> indexList = iterator.next();
                    if (indexList.size() > 1) {
                        indexList.forEach(s -> {
                            sb.append(s).append("，");
                        });
                    }
                }
            }
            if (StringUtils.isNotBlank(sb.toString())) {
                String expenseItem = "";
                // The fee item number stays blank when the row has no fee item.
                if (entry.getDynamicObject("expenseitem") != null) {
                    expenseItem = entry.getDynamicObject("expenseitem").getString("number");
                }
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                "分配标准设置第%1$s行费用项目“%2$s”对应的收益方第%3$s行成本中心重复，请确认。", "MfgFeeAllocStdSaveValidator_29",
                                "macc-sca-form"), rowIndex, expenseItem,
                        sb.substring(0, sb.length() - 1)));

                isRepeat = true;
            }
            rowIndex++;
        }
        // Returns true when any entry row had repeats. Each such row gets its own message.
        return isRepeat;
    }

    /**
     * 校验分配方法
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean verifyAllocMethod(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // For pct bills this returns false without adding an error, so the checks after this one
        // still run for pct.
        if ("pct".equals(dataEntity.getString("appnum"))) {
            // pct的不需要校验
            return false;
        }
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        String allocMold = dataEntity.getString("allocmold");

        String app = dataEntity.getString("appnum");
        if ("pct".equals(app)) {
            // pct的组织职责页签没有基本生产,辅助生产,非生产
            return false;
        }

        // With no cost center there is nothing to compare, so the check passes. verifyCostCenter,
        // later in the chain, reports a missing center for the basic and auxiliary types.
        if (costCenter != null) {
            // The allocation type must fit the center's organization duty id: basic requires 4,
            // auxiliary requires 5, and non-production forbids both. Any other allocation type is
            // not checked.
            Long orgduty = costCenter.getLong("orgduty.id");
            boolean isNotMatch = false;
            // 基本生产，orgduty=4
            if (ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty != 4) {
                isNotMatch = true;
                // 辅助生产，orgduty=5
            } else if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold) && orgduty != 5) {
                isNotMatch = true;
                // 非生产，!=4，!=5
            } else if (ScaAllocEnum.NON_PRODUCT_ALLOC.getValue().equals(allocMold) && (orgduty == 4 || orgduty == 5)) {
                isNotMatch = true;
            }
            if (isNotMatch) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("分配类型与成本中心不匹配，请确认。",
                    "MfgFeeAllocStdSaveValidator_0", "macc-sca-form"));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验是否启用多工厂、生产组织
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean verifyManuorg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
                                  Map<Long, Boolean> enableManorgMap) {
        // The multi-factory flag is worked out once per org id and cached in enableManorgMap for
        // later bills of the batch.
        Long orgId = dataEntity.getLong("org.id");
        if (!enableManorgMap.containsKey(orgId)) {

            String appNum = dataEntity.getString("appnum");

            // 取启用的成本账簿
            DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, appNum);
            String appName = AppIdHelper.getAppName(appNum);
            // With no started cost account, the bill fails and nothing is cached. Another bill of
            // the same org therefore queries again and gets the same message.
            if (costAccounts.isEmpty()) {
                addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("当前核算组织未启用%s或成本账薄未结束初始化。",
                        "MfgFeeAllocStdSaveValidator_27", "macc-sca-form"), appName));
                return true;
            }
            // Multi-factory counts as on when any one started cost account has it enabled. For pct
            // this is never looked up, so the flag stays false and the production organization
            // must be empty.
            if (!"pct".equals(appNum)) {
                for (DynamicObject obj : costAccounts) {
                    if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
                        enableManorgMap.put(orgId, true);
                        break;
                    }
                }
            }
            // Records false when no account enabled multi-factory, so the get below never unboxes
            // null.
            if (!enableManorgMap.containsKey(orgId)) {
                enableManorgMap.put(orgId, false);
            }
        }

        Long manuOrgId = dataEntity.getLong("manuorg.id");
        // Under multi-factory, a production org id of null or 0 fails. Without multi-factory, any
        // positive id fails.
        if (enableManorgMap.get(orgId)) {
            if (manuOrgId == null || manuOrgId == 0) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("核算组织与成本账簿组合下启用多工厂，生产组织必录。",
                        "MfgFeeAllocStdSaveValidator_1", "macc-sca-form"));
                return true;
            }
        } else {
            if (manuOrgId != null && manuOrgId > 0) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("核算组织与成本账簿组合下未启用多工厂，生产组织必须为空。",
                        "MfgFeeAllocStdSaveValidator_2", "macc-sca-form"));
                return true;
            }
        }
        return false;
    }

    /**
     * 编号校验
     *
     * @param extendedDataEntity
     * @param dataEntity
     */
    private boolean verifyBillNumber(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Bill numbers must be unique within one app value.
        String billNo = dataEntity.getString("billno");
        QFilter filter = new QFilter("billno", "=", billNo);
        // 同一应用下不允许编号重复
        filter.and("appnum", "=", dataEntity.getString("appnum"));
        Boolean isExist = QueryServiceHelper.exists("sca_mfgfeeallocstdnew", new QFilter[]{filter});
        // Only a bill whose id reads as "0" is checked, so a stored bill, which would match its
        // own number, is not reported. Operation keys other than save and submit fall through and
        // pass.
        if (isExist && "0".equals(dataEntity.getString("id"))) {
            if ("submit".equals(getOperateKey())) {
                addErrorMessage(extendedDataEntity,
                    String.format(String.format(ResManager.loadKDString("编号“%s”分配标准已存在，不允许提交。",
                        "MfgFeeAllocStdSaveValidator_40", "macc-sca-form"), billNo)));
                return true;
            } else if ("save".equals(getOperateKey())) {
                addErrorMessage(extendedDataEntity,
                    String.format(String.format(ResManager.loadKDString("编号“%s”分配标准已存在，不允许保存。",
                        "MfgFeeAllocStdSaveValidator_41", "macc-sca-form"), billNo)));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验成本中心和骑墙维度是否重复
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @param excludeKeys
     * @return
     */
    private boolean verifyMfgFeeAllocStd(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity,
                                         Set<String> excludeKeys) {
        // Collects the cost centers this bill allocates from. When issender is set, that is the
        // single cost center; otherwise it is every cost center listed in the chosen cost center
        // group.
        long orgId = dataEntity.getLong("org.id");
        long costAccountId = dataEntity.getLong("costaccount.id");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        Set<Long> costCenterIds = new HashSet<>(10);
        if (dataEntity.getBoolean("issender")) {
            costCenterIds.add(dataEntity.getLong("costcenter.id"));
        } else {
            long centerGroupId = dataEntity.getLong("costcentergroup.id");
            QFilter qFilter = new QFilter("id", "=", centerGroupId);
            DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup",
                "id, entryentity.costcenter as costcenter", qFilter.toArray());
            costCenters.forEach(s -> costCenterIds.add(s.getLong("costcenter")));
        }
        Long manuorgId = dataEntity.getLong("manuorg.id");
        Long id = dataEntity.getLong("id");
        QFilter manuOrgFilter = new QFilter("manuorg", "=", manuorgId);
        // Finds cost center groups of the same org and production org that contain any of those
        // centers, have status "C", are enabled and are currently effective. A bill that uses one
        // of those groups conflicts with this bill.
        QFilter qFilter = new QFilter("entryentity.costcenter", "in", costCenterIds);
        // 对比此时是否失效
        qFilter.and(getEffectDateFilter());
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 是否启用
        statusFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection costCenterGroups = QueryServiceHelper.query("cad_costcentergroup", "id",
            new QFilter[]{orgFilter, manuOrgFilter, qFilter, statusFilter});
        Set<Long> centerGroups = new HashSet<>(16);
        costCenterGroups.forEach(s -> centerGroups.add(s.getLong("id")));
        String appNum = dataEntity.getString("appnum");
        // Computed once and applied to every center, so a group conflict gives every center of
        // this bill its own message.
        boolean isExistBillByGroup = isExistBillByGroup(centerGroups, orgId, costAccountId, manuorgId, id, appNum);
        boolean isExit = false;
        for (Long costcenterId : costCenterIds) {
            // Example key: center 101, org 1, account 2 and no production org (id 0) give
            // "101@1@2@0".
            String key =
                String.format("%s@%s@%s@%s", costcenterId, orgId, costAccountId, manuorgId);
            boolean isExistBill = isExistBill(costcenterId, orgId, costAccountId, manuorgId, id, appNum);
            // A center conflicts if another stored bill sends from it, if an earlier bill in this
            // batch used the same key, or if a matching group bill exists.
            if (isExistBill || excludeKeys.contains(key) || isExistBillByGroup) {
                isExit = true;
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("当前核算组织", "MfgFeeAllocStdSaveValidator_5", "macc-sca-form"));
                if (costAccountId > 0) {
                    sb.append(ResManager.loadKDString("+成本账簿", "MfgFeeAllocStdSaveValidator_45", "macc-sca-form"));
                }
                if (manuorgId != null && manuorgId > 0) {
                    sb.append(ResManager.loadKDString("+生产组织", "MfgFeeAllocStdSaveValidator_6", "macc-sca-form"));
                }
                // The center's number and name are read with a separate query for the message.
                if (costcenterId != null && costcenterId > 0) {
                    QFilter costCenterFilter = new QFilter("id", "=", costcenterId);
                    DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id, number, name",
                            costCenterFilter.toArray());
                    sb.append(String.format(
                        ResManager.loadKDString("+成本中心【%1$s/%2$s】", "MfgFeeAllocStdSaveValidator_28", "macc-sca-form"),
                        costCenter.getString("number"), costCenter.getString("name")));
                }
                if (sb.length() > 6) {
                    sb.append(ResManager.loadKDString("组合下", "MfgFeeAllocStdSaveValidator_8", "macc-sca-form"));
                }
                sb.append(ResManager.loadKDString("已经维护了成本中心间分配标准。",
                    "MfgFeeAllocStdSaveValidator_9", "macc-sca-form"));

                String operate = "";
                // Prefix that names the failed operation. Other operation keys leave it empty.
                switch (this.getOperateKey()) {
                    case "save":
                        operate = ResManager.loadKDString("保存失败。", "MfgFeeAllocStdSaveValidator_10", "macc-sca-form");
                        break;
                    case "submit":
                        operate = ResManager.loadKDString("提交失败。", "MfgFeeAllocStdSaveValidator_11", "macc-sca-form");
                        break;
                    case "audit":
                        operate = ResManager.loadKDString("审核失败。", "MfgFeeAllocStdSaveValidator_12", "macc-sca-form");
                        break;
                    default:
                        break;
                }
                String errorTips = ResManager.loadKDString(operate + sb.toString(), "MatAllocStdSaveOp_2",
                        "MfgFeeAllocStdSaveValidator_13");
                addErrorMessage(extendedDataEntity, errorTips);
            }
            // Added after the test, so the first bill in a batch with a given key passes this part
            // and later bills with that key fail.
            excludeKeys.add(key);
        }
        return isExit;
    }

    /**
     * 生产组织+成本中心维度查重
     *
     * @param costCenterId
     * @param orgId
     * @param costAccountId
     * @param manuorgId
     * @param id
     * @return
     */
    private boolean isExistBill(Long costCenterId, long orgId, long costAccountId, Long manuorgId, Long id,
                                String appNum) {
        // Looks for another bill with billstatus other than "A" that sends from this cost center
        // in the same org, cost account, production org and app. The current bill's id is excluded
        // so that a stored bill does not match itself.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter costAccountFilter = new QFilter("costaccount.id", "=", costAccountId);

        QFilter billNoFilter = new QFilter("costcenter.id", "=", costCenterId);
        billNoFilter.and("issender", "=", Boolean.TRUE);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");

        QFilter manuorgFilter = new QFilter("manuorg", "=", manuorgId);
        QFilter idFilter = new QFilter("id", "not in", id);
        QFilter appNumFilter = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.exists("sca_mfgfeeallocstdnew",
                new QFilter[]{billNoFilter, billStatusFilter, orgFilter, costAccountFilter, manuorgFilter, idFilter,
                        appNumFilter});
    }

    /**
     * 判断是否在生效期间内
     *
     * @return
     */
    private QFilter getEffectDateFilter() {
        // One instant is used for both ends of the range, giving effectdate <= now < expdate.
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    /**
     * 生产组织+成本中心组
     *
     * @param centerGroupId
     * @param orgId
     * @param costAccountId
     * @param manuOrg
     * @param id
     * @return
     */
    private boolean isExistBillByGroup(Set<Long> centerGroupId, long orgId, long costAccountId, Long manuOrg, Long id,
                                       String appNum) {
        // Same test as isExistBill, but it matches any bill whose cost center group is among the
        // given ids.
        QFilter billNoFilter = new QFilter("costcentergroup.id", "in", centerGroupId);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter costAccountFilter = new QFilter("costaccount.id", "=", costAccountId);
        QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter appNumFilter = new QFilter("appnum", "=", appNum);
        return QueryServiceHelper.exists("sca_mfgfeeallocstdnew",
                new QFilter[]{billNoFilter, billStatusFilter, orgFilter, costAccountFilter, manuOrgFilter, idFilter,
                        appNumFilter});
    }

    /**
     * 成本中心或成本中心组必录
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean verifyCostCenter(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Only the basic and auxiliary production types need a sender: issender requires a cost
        // center, and otherwise a cost center group is required. Other types pass either way.
        String allocMold = dataEntity.getString("allocmold");
        if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)
                || ScaAllocEnum.BASIC_PRODUCT_ALLOC.getValue().equals(allocMold)) {
            boolean isSender = dataEntity.getBoolean("issender");
            DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
            DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
            // && binds tighter than ||, so this reads as (sender and no center) or (not sender and
            // no group).
            if (isSender && costCenter == null || !isSender && costCenterGroup == null) {
                String tip;
                if (isSender) {
                    tip = ResManager.loadKDString("成本中心", "MfgFeeAllocStdSaveValidator_14", "macc-sca-form");
                } else {
                    tip = ResManager.loadKDString("成本中心组", "MfgFeeAllocStdSaveValidator_15", "macc-sca-form");
                }
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("保存失败。当前分配类型为%1$s，%2$s必录。",
                        "MfgFeeAllocStdSaveValidator_16", "macc-sca-form"), ScaAllocEnum.getName(allocMold), tip));
                return true;
            }
        }
        return false;
    }

    /**
     * 分配类型是 ：辅助生产分配的，只能维护一条分配标准分录
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean verifyAuxEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String allocMold = dataEntity.getString("allocmold");
        // An auxiliary production bill must have exactly one entry row; zero rows also fail here.
        if (ScaAllocEnum.ASSIST_PRODUCT_ALLOC.getValue().equals(allocMold)) {
            if (dataEntity.getDynamicObjectCollection("entryentity").size() != 1) {
                addErrorMessage(extendedDataEntity,
                    String.format(
                        ResManager.loadKDString("保存失败。分配类型为辅助生产分配时，分配标准锁定为一行。",
                            "MfgFeeAllocStdSaveValidator_17", "macc-sca-form"),
                        ScaAllocEnum.getName(allocMold)));
                return true;
            }
        }
        return false;
    }

    /**
     * 按标识导入的成本子要素重复的报错提示
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean verifySubElementEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Applies only to sub-element bills; expense-item bills skip it. The first repeated
        // sub-element id reports and stops the check. verifyMustInputEntry runs earlier in the
        // chain, so rows without a sub-element have already failed there.
        boolean isExpense = dataEntity.getBoolean("isexpense");
        if (!isExpense) {
            Set<Long> subElementIds = new HashSet<>(16);
            DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCollect) {
                long subelementId = entry.getLong("subelement.id");
                if (subElementIds.contains(subelementId)) {
                    addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("导入失败，成本子要素重复维护。", "MfgFeeAllocStdSaveValidator_39",
                            "macc-sca-form"));
                    return true;
                }
                subElementIds.add(subelementId);
            }
        }
        return false;
    }

    /**
     * 分录必录
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @return
     */
    private boolean verifyMustInputEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // The message uses fee item or cost sub-element wording according to isexpense, and row
        // numbers are 1-based. An empty entry list reports row 1.
        boolean isExpense = dataEntity.getBoolean("isexpense");
        int index = 1;
        String tipFormat;
        if (isExpense) {
            tipFormat = ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。", "MfgFeeAllocStdSaveValidator_19",
                    "macc-sca-form");
        } else {
            tipFormat = ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。", "MfgFeeAllocStdSaveValidator_20",
                    "macc-sca-form");
        }
        String errorTip = String.format(tipFormat, index);
        DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
        if (CadEmptyUtils.isEmpty(entryCollect)) {
            addErrorMessage(extendedDataEntity, errorTip);
            return true;
        }
        // Stops at the first row that lacks its key item or its cost driver. For example, row 2
        // with no cost driver reports "2".
        for (DynamicObject entry : entryCollect) {
            long costDriverId = entry.getLong("costdriver.id");
            if (isExpense) {
                long expenseitemId = entry.getLong("expenseitem.id");
                if (CadEmptyUtils.isEmpty(expenseitemId) || CadEmptyUtils.isEmpty(costDriverId)) {
                    addErrorMessage(extendedDataEntity, String.format(tipFormat, index));
                    return true;
                }
            } else {
                long subelementId = entry.getLong("subelement.id");
                if (CadEmptyUtils.isEmpty(subelementId) || CadEmptyUtils.isEmpty(costDriverId)) {
                    addErrorMessage(extendedDataEntity, String.format(tipFormat, index));
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    private void checkCenter(ExtendedDataEntity[] dataEntity, String operateKey) {
        // Runs only for submit and audit, and only for bills of app "sca" whose org has
        // multi-factory enabled.
        if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
            for (ExtendedDataEntity entity : dataEntity) {
                DynamicObject diyBill = entity.getDataEntity();
                long orgId = diyBill.getLong("org.id");
                String appNum = diyBill.getString("appnum");
                boolean isbeneficiary = diyBill.getBoolean("isbeneficiary");
                // 仅校验生产制造云（sca）下启用多工厂的核算组织
                if ("sca".equals(appNum) && OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    // 取所有的分录集合，可能是成本中心也可能是成本中心组
                    List<DynamicObject> entryEntity = new ArrayList<>(10);
                    // Gathers the sub-entry rows of every entry row. A bill without sub rows is
                    // skipped.
                    DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        DynamicObjectCollection dynamicObjectCollection = entry.getDynamicObjectCollection("subentryentity");
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            entryEntity.add(dynamicObject);
                        }
                    }
                    if (entryEntity.size() == 0) {
                        continue;
                    }
                    Map<Long, DynamicObject> centerMap = new HashMap<>(16);
                    for (DynamicObject entry : entryEntity) {
                        // Beneficiary bills keep each benefiting center whose org duty number is
                        // "4" or "5". Group bills expand each group into its member centers with
                        // the same filter. Keying the map by center id removes repeats across rows
                        // and groups.
                        if (isbeneficiary) {
                            // 需要存储收益方子分录的所有的成本中心
                            DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
                            if (!CadEmptyUtils.isEmpty(benefCostcenter) && ("4".equals(benefCostcenter.getString("orgduty.number"))
                                    || "5".equals(benefCostcenter.getString("orgduty.number")))) {
                                centerMap.put(benefCostcenter.getLong("id"), benefCostcenter);
                            }
                        } else {
                            // 只是需要成本中心组下所有成本中心
                            long centerGroup = entry.getLong("centergroup.id");
                            // 成本中心组转换成成本中心
                            centerGroupConvert(centerGroup, centerMap, orgId);
                        }
                    }
                    Set<Long> centerIds = centerMap.keySet();
                    if (centerIds.isEmpty()) {
                        continue;
                    }
                    // Returns the centers that have a mapping. Every center missing from it is
                    // listed as 【number/name】, joined by "；".
                    Set<Long> centerManuOrgByIds = OrgHelper.getCenterManuOrgByIds(orgId, centerIds, appNum);
                    StringJoiner joiner = new StringJoiner("；");
                    for (Map.Entry<Long, DynamicObject> entry : centerMap.entrySet()) {
                        Long key = entry.getKey();
                        if (!centerManuOrgByIds.contains(key)) {
                            DynamicObject value = entry.getValue();
                            joiner.add("【" + value.getString("number") + "/" + value.getString("name") + "】");
                        }
                    }
                    String message = joiner.toString();
                    if (StringUtils.isNotBlank(message)) {
                        // The wording depends on the operation and on whether the centers came
                        // directly or through groups.
                        String tips;
                        if ("submit".equals(operateKey)) {
                            if (isbeneficiary) {
                                tips = ResManager.loadKDString("提交失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_21",
                                        "macc-sca-form");
                            } else {
                                tips = ResManager.loadKDString("提交失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_22",
                                        "macc-sca-form");
                            }
                        } else {
                            if (isbeneficiary) {
                                tips = ResManager.loadKDString("审核失败。成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_23",
                                        "macc-sca-form");
                            } else {
                                tips = ResManager.loadKDString("审核失败。受益成本中心组下成本中心%s未维护成本中心与生产组织对应表，请先维护对应表。", "MfgFeeAllocStdSaveValidator_24",
                                        "macc-sca-form");
                            }
                        }
                        addErrorMessage(entity, ResManager.loadKDString(String.format(tips, message), "DiyCostDriverSaveOpPlugin_3",
                            "MfgFeeAllocStdSaveValidator_25"));
                        // Moves on to the next bill, so every failing bill in the batch gets its
                        // own message from this check.
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Queries the group's entry rows under the given org, one row per member center, with number
     * and name aliased to the keys that checkCenter reads for its message. Members whose org duty
     * number is not "4" or "5" are skipped, and a group not found under that org adds nothing.
     */
    private void centerGroupConvert(long centerGroup, Map<Long, DynamicObject> centerMap, long orgId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("id", "=", centerGroup);
        DynamicObjectCollection query = QueryServiceHelper.query("cad_costcentergroup",
                "entryentity.costcenter as costcenterid,entryentity.costcenter.number as number,entryentity.costcenter.name as name,entryentity.costcenter.orgduty.number as orgduty",
                qFilter.toArray());
        for (DynamicObject dynamicObject : query) {
            if (!("4".equals(dynamicObject.getString("orgduty")) || "5".equals(dynamicObject.getString("orgduty")))) {
                continue;
            }
            centerMap.put(dynamicObject.getLong("costcenterid"), dynamicObject);
        }
    }

}
