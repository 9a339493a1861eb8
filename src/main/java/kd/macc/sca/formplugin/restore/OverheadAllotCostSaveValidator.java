/*
 * Validates overhead allocation standard bills on save, submit and audit, recording an error
 * message on each failing bill instead of throwing. validate walks the batch once and runs these
 * checks in order: allocation and import dimensions against the metadata of five related bill
 * types, the sender cost center or group, and the production organization against the org's
 * multi-factory setting. It then checks for duplicates by cost center and group, for a clashing
 * number on new bills, and over the entry and process-entry rows. A key set and two caches (org
 * multi-factory flags and combo names) are shared across the batch, so earlier bills affect how
 * later ones are judged. After every bill is checked, realData clears the unused cost center or
 * group field and the unused entry column on all bills.
 */
package kd.macc.sca.formplugin.restore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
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
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 说明：分配标准保存、提交、审核校验
 *
 */
public class OverheadAllotCostSaveValidator extends AbstractValidator {

    /**
     * 系统内置分配维度
     */
    private static final List<String> SYS_ALLOC_DIM = Lists.newArrayList("WBS", "projectnumber", "tracknumber","lot");

    @Override
    public void validate() {
        // Keys of cost center, org, cost book and production org already seen in this batch, so a
        // later bill with the same key fails even though nothing is stored yet.
        Set<String> excludeKeys = new HashSet<>(dataEntities.length);
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Per accounting org, true when one of its cost books enables multi-factory; verifyManuorg
        // fills it on first use and reuses it for later bills of the same org.
        Map<Long, Boolean> enableManorgMap = new HashMap<>();
        //初始化元数据，放在循环前查询
        MainEntityType costObjectEntityType = EntityMetadataCache.getDataEntityType("cad_costobject");//成本核算对象
        MainEntityType mfgFeeBillEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");//制造费用归集单据
        MainEntityType nonProdEntityType = EntityMetadataCache.getDataEntityType("cad_nonprodalloc");//非生产分配单据
        MainEntityType basicEntityType = EntityMetadataCache.getDataEntityType("cad_basicalloc");//基本生产分配单据
        MainEntityType coEntityType = EntityMetadataCache.getDataEntityType("cad_mfgfeeallocco");//成本中心内分配单据
        MainEntityType allocStdEntityType = EntityMetadataCache.getDataEntityType("sca_overheadallotcost");//分配标准
        //获取分配维度的枚举
        IDataEntityProperty allocDimProperty = allocStdEntityType.findProperty("allocdim");
        // Options of both multi-select fields go into one list, allocdim first, so getComboName
        // can resolve a display name for a value from either field.
        List<ValueMapItem> comboItems = new ArrayList<>();
        if (allocDimProperty != null) {
            comboItems.addAll(((MulComboProp) allocDimProperty).getComboItems());
        }
        allocDimProperty = allocStdEntityType.findProperty("importdim");
        if (allocDimProperty != null) {
            comboItems.addAll(((MulComboProp) allocDimProperty).getComboItems());
        }
        // Cache from option value to display name, shared by every bill in the batch and filled by
        // getComboName.
        Map<String, String> comboNameMap = new HashMap<>(4);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //分配维度校验
            boolean allocDimCheckPass = verifyAllocDim(extendedDataEntity, "allocdim", comboNameMap, comboItems, costObjectEntityType, mfgFeeBillEntityType, nonProdEntityType, basicEntityType, coEntityType);
            // A bill with a bad allocation dimension skips every remaining check, the
            // import-dimension check included; its errors are already recorded by checkAllocDim.
            if (!allocDimCheckPass) {
                continue;
            }
            //导入维度校验
            allocDimCheckPass = verifyAllocDim(extendedDataEntity, "importdim", comboNameMap, comboItems, costObjectEntityType, mfgFeeBillEntityType, nonProdEntityType, basicEntityType, coEntityType);
            if (!allocDimCheckPass) {
                continue;
            }
            Long id = dataEntity.getLong("id");
            String billno = dataEntity.getString("billno");
            boolean isSender = dataEntity.getBoolean("issender");
            // Cost centers this bill covers: the single chosen center, or every center listed in
            // the group's entry rows.
            Set<Long> costCenterIds = new HashSet<>(16);
            // 按成本中心 || 按成本中心组
            if (isSender) {
                if (dataEntity.get("costcenter") == null) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("按成本中心设置发送方，成本中心不允许为空。", "OverheadAllotCostSaveOpPlugin_15", "macc-sca-form", new Object[0]));
                    continue;
                }
                costCenterIds.add(dataEntity.getLong("costcenter.id"));
            } else {
                if (dataEntity.get("costcentergroup") == null) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("按成本中心组设置发送方，成本中心组不允许为空。", "OverheadAllotCostSaveOpPlugin_16", "macc-sca-form", new Object[0]));
                    continue;
                }
                long centerGroupId = dataEntity.getLong("costcentergroup.id");
                QFilter qFilter = new QFilter("id", "=", centerGroupId);
                // Reads the group's entries from storage rather than from the bill, so the centers
                // are those saved on the group itself.
                DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup", "id, entryentity.costcenter as costcenter", qFilter.toArray());
                costCenters.forEach(s -> costCenterIds.add(s.getLong("costcenter")));
            }
            // Production-org errors are recorded on the bill, but the remaining checks for this
            // bill still run.
            if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey())) {
                verifyManuorg(extendedDataEntity, dataEntity, enableManorgMap);
            }

            // Duplicate detection runs only on submit and audit, so two saved drafts may cover the
            // same combination.
            if ("submit".equals(getOperateKey()) || "audit".equals(getOperateKey())) {
                Long orgid = dataEntity.getLong("org.id");
                long costAccountId = dataEntity.getLong("costaccount.id");
                Long manuOrgid = dataEntity.getLong("manuorg.id");
                // Finds groups of the same org and production org that contain any of this bill's
                // centers, are effective now, have status C and are enabled.
                QFilter qFilter = new QFilter("org", "=", orgid);
                qFilter.and("manuorg", "=", manuOrgid);
                qFilter.and("entryentity.costcenter", "in", costCenterIds);
                qFilter.and(getEffectDateFilter());

                QFilter statusFilter = new QFilter("status", "=", "C");
                statusFilter.and("enable", "=", Boolean.TRUE);

                DynamicObjectCollection costCenterGroups = QueryServiceHelper.query("cad_costcentergroup", "id", new QFilter[]{qFilter, statusFilter});
                Set<Long> centerGroups = new HashSet<>(16);
                costCenterGroups.forEach(s -> centerGroups.add(s.getLong("id")));
                // 按成本中心、成本中心组 验重
                String appNum = dataEntity.getString("appnum");
                // One group-level result applies to every center: if another bill uses one of
                // those groups, each center in the loop below adds the error.
                boolean isExistBillByGroup = isExistBillByGroup(centerGroups, orgid, costAccountId, manuOrgid, id, appNum);
                for (Long costcenterId : costCenterIds) {
                    // Example: center 101, org 1, cost book 5 and production org 7 give the key
                    // 101@1@5@7; a second bill in the batch with that key is flagged.
                    String key = String.format("%s@%s@%s@%s", costcenterId, orgid, costAccountId,
                            manuOrgid);
                    boolean isExist = isExistBill(costcenterId, orgid, costAccountId,
                            manuOrgid, id, appNum);
                    // Three causes raise the same message: a stored bill on this center, an
                    // earlier bill in this batch with the same key, or a stored bill on a matching
                    // group.
                    if (isExist || excludeKeys.contains(key) || isExistBillByGroup) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(ResManager.loadKDString("当前核算组织", "OverheadAllotCostSaveOpPlugin_0", "macc-sca-form", new Object[0]));
                        // A zero cost book id means none is set, so that part is left out of the
                        // message.
                        if (costAccountId > 0) {
                            sb.append(ResManager.loadKDString("+成本账簿", "OverheadAllotCostSaveOpPlugin_38", "macc-sca-form", new Object[0]));

                        }
                        if (manuOrgid != null && manuOrgid > 0) {
                            sb.append(ResManager.loadKDString("+生产组织", "OverheadAllotCostSaveOpPlugin_1", "macc-sca-form", new Object[0]));
                        }
                        if (costcenterId != null && costcenterId > 0) {
                            QFilter costCenterFilter = new QFilter("id", "=", costcenterId);
                            // Number and name are fetched only to name the center in the message
                            // text.
                            DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter", "id, number, name", costCenterFilter.toArray());
                            sb.append(String.format(ResManager.loadKDString("+成本中心“%1$s/%2$s”", "OverheadAllotCostSaveOpPlugin_13", "macc-sca-form", new Object[0]),
                                    costCenter.getString("number"), costCenter.getString("name")));
                        }
                        if (sb.length() > 6) {
                            sb.append(ResManager.loadKDString("组合下", "OverheadAllotCostSaveOpPlugin_3", "macc-sca-form", new Object[0]));
                        }
                        sb.append(ResManager.loadKDString("已经维护了成本中心内分配标准。", "OverheadAllotCostSaveOpPlugin_4", "macc-sca-form", new Object[0]));
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败。%s", "OverheadAllotCostSaveOpPlugin_5", "macc-sca-form", new Object[0]), sb.toString()));
                    }
                    // The key is recorded even after an error, so a third bill with the same key
                    // is flagged as well.
                    excludeKeys.add(key);
                }
            }

            // An id of 0 marks a bill not yet stored; only such bills are checked for a clashing
            // number, since a stored bill would find itself. On audit no message is added.
            if ("0".equals(dataEntity.getString("id"))) {
                boolean isExist = isExistBill(billno);
                if (isExist && "submit".equals(getOperateKey())) {
                    addErrorMessage(extendedDataEntity, String.format(String.format(ResManager.loadKDString("编号“%s”分配标准已存在，不允许提交。", "OverheadAllotCostSaveOpPlugin_31", "macc-sca-form", new Object[0]), billno)));
                }

                if (isExist && "save".equals(getOperateKey())) {
                    addErrorMessage(extendedDataEntity, String.format(String.format(ResManager.loadKDString("编号“%s”分配标准已存在，不允许保存。", "OverheadAllotCostSaveOpPlugin_32", "macc-sca-form", new Object[0]), billno)));
                }
            }

            boolean isExpense = dataEntity.getBoolean("isexpense");
            // Only non-expense bills are checked for repeated sub-elements; each repeat adds one
            // message, so three rows with one sub-element give two.
            if (!isExpense) {
                Set<Long> subElementIds = new HashSet<>(16);
                DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryCollect) {
                    long subelementId = entry.getLong("subelement.id");
                    if (subElementIds.contains(subelementId)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("导入失败，成本子要素重复维护。", "OverheadAllotCostSaveOpPlugin_30", "macc-sca-form", new Object[0]));
                    }
                    subElementIds.add(subelementId);
                }
            }

            // 分录空校验
            int index = 1;
            // Built with row 1, because it is shown only when the entry table has no rows.
            String errorTip;
            if (isExpense) {
                errorTip = String.format(ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。", "OverheadAllotCostSaveOpPlugin_9", "macc-sca-form", new Object[0]), index);
            } else {
                errorTip = String.format(ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。", "OverheadAllotCostSaveOpPlugin_10", "macc-sca-form", new Object[0]), index);
            }
            DynamicObjectCollection entryCollect = dataEntity.getDynamicObjectCollection("entryentity");
            // With no rows, the loop below does nothing, so this is the only entry error the bill
            // gets.
            if (CadEmptyUtils.isEmpty(entryCollect)) {
                addErrorMessage(extendedDataEntity, errorTip);
            }
            // Sub-elements of all rows, including 0 for blank ones, used by the process-entry
            // check further down.
            Set<Long> subElementIdSet = new HashSet<>(10);
            for (DynamicObject entry : entryCollect) {
                long costDriverId = entry.getLong("costdriver.id");
                long subElementId = entry.getLong("subelement.id");
                subElementIdSet.add(subElementId);

                // 提示当前行号
                String rowTip;
                if (isExpense) {
                    rowTip = String.format(ResManager.loadKDString("保存失败。请维护第%s行费用项目/分配标准。", "OverheadAllotCostSaveOpPlugin_9", "macc-sca-form", new Object[0]), index);
                } else {
                    rowTip = String.format(ResManager.loadKDString("保存失败。请维护第%s行成本子要素/分配标准。", "OverheadAllotCostSaveOpPlugin_10", "macc-sca-form", new Object[0]), index);
                }

                // Expense bills need an expense item and a cost driver on each row, others a
                // sub-element and a driver; a blank driver on the third row adds the message with
                // row 3.
                if (isExpense) {
                    long expenseitemId = entry.getLong("expenseitem.id");
                    if (CadEmptyUtils.isEmpty(expenseitemId) || CadEmptyUtils.isEmpty(costDriverId)) {
                        addErrorMessage(extendedDataEntity, rowTip);
                    }
                } else {
                    long subelementId = entry.getLong("subelement.id");
                    if (CadEmptyUtils.isEmpty(subelementId) || CadEmptyUtils.isEmpty(costDriverId)) {
                        addErrorMessage(extendedDataEntity, rowTip);
                    }
                }
                // Row numbers in messages start at 1 and follow the entry order.
                index++;
            }


            // 工序数据校验
            if (isExpense) {
                DynamicObjectCollection proEntryCollect = dataEntity.getDynamicObjectCollection("proentryentity");
                // One process row with no expense item is allowed; from two such rows on, a single
                // error is added.
                int emptyProExpenseItemRows = 0;
                for (DynamicObject entry : proEntryCollect) {
                    Long proExpenseItemId = entry.getLong("proexpenseitem.id");
                    if (CadEmptyUtils.isEmpty(proExpenseItemId)) {
                        emptyProExpenseItemRows++;
                    }
                }
                if (emptyProExpenseItemRows > 1) {
                    String tip = ResManager.loadKDString("保存失败，工序分配标准存在多行费用项目为空的记录。", "OverheadAllotCostSaveOpPlugin_19", "macc-sca-form", new Object[0]);
                    addErrorMessage(extendedDataEntity, tip);
                }
            } else {

                DynamicObjectCollection proEntryCollect = dataEntity.getDynamicObjectCollection("proentryentity");
                int emptyProSubElementRows = 0;
                for (DynamicObject entry : proEntryCollect) {
                    Long proSubElementId = entry.getLong("prosubelement.id");
                    // Blank rows are counted and skip the membership check below.
                    if (CadEmptyUtils.isEmpty(proSubElementId)) {
                        emptyProSubElementRows++;
                        continue;
                    }
                    // Each sub-element used on a process row must also appear in the cost center
                    // entries; each miss adds a message naming it.
                    if (!subElementIdSet.contains(proSubElementId)) {
                        String proSubElementName = entry.getString("prosubelement.name");
                        String tip = String.format(ResManager.loadKDString("保存失败，工序分配标准存在“%s”成本子要素，未在“成本中心分配标准”中设置。", "OverheadAllotCostSaveOpPlugin_17", "macc-sca-form", new Object[0]), proSubElementName);
                        addErrorMessage(extendedDataEntity, tip);
                    }
                }

                // As with expense bills, one blank process row passes and two or more add one
                // error.
                if (emptyProSubElementRows > 1) {
                    String tip = ResManager.loadKDString("保存失败，工序分配标准存在多行成本子要素为空的记录。", "OverheadAllotCostSaveOpPlugin_18", "macc-sca-form", new Object[0]);
                    addErrorMessage(extendedDataEntity, tip);
                }
            }
        }
        // Runs for every bill after the loop, including bills that already have errors.
        realData(dataEntities);
    }

    /**
     * 检验分配维度是否有效
     * @param extendedDataEntity 单据
     * @param field  分配维度字段名：allocdim  导入维度字段名：importdim
     * @param comboNameMap 枚举值与名称的缓存
     * @param comboItems 分配维度、导入维度的枚举项
     * @param costObjectEntityType 成本核算对象
     * @param mfgFeeBillEntityType 制造费用归集单据
     * @param nonProdEntityType 非生产分配单据
     * @param basicEntityType 基本生产分配单据
     * @param coEntityType 成本中心内分配单据
     * @return  true: 校验通过，不存在问题， false: 校验失败，存在问题
     */
    private boolean verifyAllocDim(ExtendedDataEntity extendedDataEntity, String field, Map<String, String> comboNameMap,
                                        List<ValueMapItem> comboItems,MainEntityType costObjectEntityType,
                                        MainEntityType mfgFeeBillEntityType,MainEntityType nonProdEntityType,
                                        MainEntityType basicEntityType,MainEntityType coEntityType) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String allocDim = dataEntity.getString(field);
        boolean allocDimCheckPass = true;
        // Only values with more than one comma-separated part are checked, so a value holding a
        // single dimension passes without a lookup.
        if (!CadEmptyUtils.isEmpty(allocDim)) {
            String[] split = allocDim.split(",");
            if (split.length > 1) {
                for (String arr : split) {
                    // Empty parts, such as one from a leading comma, are skipped, and the four
                    // built-in dimensions in SYS_ALLOC_DIM are always accepted.
                    if (!CadEmptyUtils.isEmpty(arr)) {
                        if (!SYS_ALLOC_DIM.contains(arr)) {
                            //获取选中维度的枚举名称
                            String allocDimShowName = getComboName(comboItems, comboNameMap, arr);
                            if (!checkAllocDim(extendedDataEntity, field, arr, allocDimShowName, costObjectEntityType, mfgFeeBillEntityType, nonProdEntityType, basicEntityType, coEntityType)) {
                                // The loop keeps going after a failure, so every bad dimension in
                                // the value gets its own messages.
                                allocDimCheckPass = false;
                            }
                        }
                    }
                }
            }
        }
        return allocDimCheckPass;
    }

    /**
     *   分配维度校验，该分配维度在各单据中是否存在对应字段
     * @param extendedDataEntity 当前单据
     * @param field 分配维度字段名：allocdim  导入维度字段名：importdim
     * @param arr 分配维度值
     * @param allocDimShowName 分配维度枚举名称
     * @param costObjectEntityType 成本核算对象
     * @param mfgFeeBillEntityType  制造费用归集单据
     * @param nonProdEntityType 非生产分配单据
     * @param basicEntityType 基本生产分配单据
     * @param coEntityType 成本中心内分配单据
     * @return  true:字段均存在，校验通过，false：存在缺失字段，校验失败
     */
    private boolean checkAllocDim(ExtendedDataEntity extendedDataEntity, String field, String arr, String allocDimShowName, MainEntityType costObjectEntityType, MainEntityType mfgFeeBillEntityType, MainEntityType nonProdEntityType, MainEntityType basicEntityType, MainEntityType coEntityType){
        // Each missing property adds its own message, so one value can yield up to five errors for
        // allocdim and up to four for importdim; only the allocation dimension must also exist on
        // the cost object.
        boolean allocDimCheckPass = true;
        //分配维度需在成本核算对象单据中存在对应的属性
        if ("allocdim".equals(field) && costObjectEntityType.findProperty(arr) == null) {
            allocDimCheckPass = false;
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("成本核算对象单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_33", "macc-sca-form", new Object[0]), arr, allocDimShowName, allocDimShowName));
        }
        if (mfgFeeBillEntityType.findProperty(arr) == null) {
            allocDimCheckPass = false;
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("制造费用归集单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_34", "macc-sca-form", new Object[0]), arr, allocDimShowName, allocDimShowName));
        }
        if (nonProdEntityType.findProperty(arr) == null) {
            allocDimCheckPass = false;
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("非生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_35", "macc-sca-form", new Object[0]), arr, allocDimShowName, allocDimShowName));
        }
        if (basicEntityType.findProperty(arr) == null) {
            allocDimCheckPass = false;
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("基本生产分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_36", "macc-sca-form", new Object[0]), arr, allocDimShowName, allocDimShowName));
        }
        if (coEntityType.findProperty(arr) == null) {
            allocDimCheckPass = false;
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("成本中心内分配单据未增加标识为%1$s的%2$s维度字段，分配标准分配维度或维度值同步不允许设置%3$s维度。", "OverheadAllotCostSaveOpPlugin_37", "macc-sca-form", new Object[0]), arr, allocDimShowName, allocDimShowName));
        }
        return allocDimCheckPass;
    }

    /**
     * 校验 生产组织
     *
     * @param extendedDataEntity  当前批量操作单据数据
     * @param dataEntity          当前操作单据数据
     * @param enableManorgMap 当前核算组织 是否启用多工厂(生产组织) <核算组织主键, 是否启用生产组织>
     * @return true：已添加错误信息，false：校验通过
     */
    private boolean verifyManuorg(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, Map<Long, Boolean> enableManorgMap) {
        Long orgId = dataEntity.getLong("org.id");
        // The org's flag is worked out once; later bills of the same org read it from the map.
        if (!enableManorgMap.containsKey(orgId)) {
            String appId = dataEntity.getString("appnum");
            DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, appId);
            String appName = AppIdHelper.getAppName(appId);
            // With no cost book found, the method returns without caching anything, so the next
            // bill of this org repeats the lookup.
            if (costAccounts.isEmpty()) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前核算组织未启用%s或成本账薄未结束初始化。", "OverheadAllotCostSaveOpPlugin_14", "macc-sca-form", new Object[0]), appName));
                return true;
            }
            // For the pct app the multi-factory flag is not read and the org is cached as false,
            // so any production org on such a bill is rejected.
            if (!"pct".equals(appId)) {
                for (DynamicObject obj : costAccounts) {
                    if (CostAccountHelper.isEnableMulFactory(obj.getLong("id"))) {
                        enableManorgMap.put(orgId, true);
                        break;
                    }
                }
            }
            if (!enableManorgMap.containsKey(orgId)) {
                enableManorgMap.put(orgId, false);
            }
        }

        Long manuorgId = dataEntity.getLong("manuorg.id");
        // With multi-factory on, a production org is required; with it off, the production org
        // must be empty.
        if (enableManorgMap.get(orgId)) {
            if (manuorgId == null || manuorgId == 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织与成本账簿组合下启用多工厂，生产组织必录。", "OverheadAllotCostSaveOpPlugin_11", "macc-sca-form", new Object[0]));
                return true;
            }
        } else {
            if (manuorgId != null && manuorgId > 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("核算组织与成本账簿组合下未启用多工厂，生产组织必须为空。", "OverheadAllotCostSaveOpPlugin_12", "macc-sca-form", new Object[0]));
                return true;
            }
        }
        return false;
    }


    /**
     * 获取枚举中的名字
     * @param comboItems 所有封装的枚举项
     * @param comboNameMap 枚举值与名称的缓存
     * @param arr 选中的枚举值
     * @return 枚举名称，未找到时为空字符串
     */
    private String getComboName(List<ValueMapItem> comboItems, Map<String, String> comboNameMap, String arr) {
        // On a miss, every option is copied into the cache and the name of the matching option is
        // returned; a value with no option returns the empty name and is looked up again next
        // time.
        if (comboNameMap.containsKey(arr)) {
            return  comboNameMap.get(arr);
        } else {
            String comboName = "";
            for (ValueMapItem combo : comboItems) {
                comboNameMap.put(combo.getValue(), combo.getName().getLocaleValue());
                if (combo.getValue().equals(arr)) {
                    comboName = combo.getName().getLocaleValue();
                }
            }
            return comboName;
        }
    }

    /**
     * 获取当前可用期间过滤条件
     *
     * @return QFilter
     */
    private QFilter getEffectDateFilter() {
        // Effective at this moment: effectdate at or before now, and expdate after now, so a group
        // expiring exactly now is excluded.
        Date date = new Date();
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    /**
     * 判断是否存在分配方案单据
     *
     * @param billno 单据编号
     * @return true/false
     */
    private boolean isExistBill(String billno) {
        // Matches any stored allocation standard with this number, whatever its status or app.
        QFilter billnoFilter = new QFilter("billno", "=", billno);
        return QueryServiceHelper.exists("sca_overheadallotcost", new QFilter[]{billnoFilter});
    }


    /**
     * 判断是否存在分配方案单据
     *
     * @param costcenterId 成本中心id
     * @param orgid        核算组织id
     * @param costAccountId    成本账簿
     * @param manuOrg      生产组织
     * @return true/false
     */
    private boolean isExistBill(Long costcenterId, long orgid, long costAccountId, Long manuOrg, Long id, String appnum) {
        // Looks for another stored bill (a different id) of the same app, org, cost book,
        // production org and cost center whose status is not A; for a new bill with id 0 the id
        // condition excludes nothing.
        QFilter billnoFilter = new QFilter("costcenter.id", "=", costcenterId);
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter orgFilter = new QFilter("org.id", "=", orgid);
        QFilter costAccountFilter = new QFilter("costaccount.id", "=", costAccountId);
        QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter appnumFilter = new QFilter("appnum", "=", appnum);
        return QueryServiceHelper.exists("sca_overheadallotcost", new QFilter[]{billnoFilter, billstatusFilter, orgFilter, costAccountFilter, manuOrgFilter, idFilter, appnumFilter});
    }

    /**
     * 判断是否存在分配方案单据
     *
     * @param centerGroupId 成本中心组id
     * @param orgid         核算组织id
     * @param costAccountId     成本账簿
     * @param manuOrg       生产组织
     * @return true/false
     */
    private boolean isExistBillByGroup(Set<Long> centerGroupId, long orgid, long costAccountId, Long manuOrg, Long id, String appnum) {
        // Same conditions as the cost-center version, but matched on any of the given group ids
        // instead of one center.
        QFilter billnoFilter = new QFilter("costcentergroup.id", "in", centerGroupId);
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        QFilter orgFilter = new QFilter("org.id", "=", orgid);
        QFilter costAccountFilter = new QFilter("costaccount.id", "=", costAccountId);
        QFilter manuOrgFilter = new QFilter("manuorg.id", "=", manuOrg);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter appnumFilter = new QFilter("appnum", "=", appnum);
        return QueryServiceHelper.exists("sca_overheadallotcost", new QFilter[]{billnoFilter, billstatusFilter, orgFilter, costAccountFilter, manuOrgFilter, idFilter, appnumFilter});
    }

    /**
     * “按成本中心”、“按成本中心组”只能二选一保存
     *
     * @param dataEntity 单据
     */
    private void realData(ExtendedDataEntity[] dataEntity) {
        // Clears the field the sender mode does not use, and on each entry the column the expense
        // mode does not use, so a bill never stores both a center and a group, or both a
        // sub-element and an expense item.
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject diyBill = entity.getDataEntity();
            boolean issender = diyBill.getBoolean("issender");
            boolean isexpense = diyBill.getBoolean("isexpense");
            if (issender) {
                diyBill.set("costcentergroup", null);
            } else {
                diyBill.set("costcenter", null);
            }
            DynamicObjectCollection entrys = diyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (isexpense) {
                    entry.set("subelement", null);
                } else {
                    entry.set("expenseitem", null);
                }
            }
        }
    }

}
