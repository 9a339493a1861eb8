/*
 * Unaudits material collection bills and removes the material allocation bills built from their
 * entries. The validator groups entry ids by accounting organization and cost account. It then
 * blocks the unaudit for each sca_matalloc bill that references those entries and already carries
 * a voucher number. At transaction start, an empty header cost account is filled from the
 * operation variable costaccountid and saved. At transaction end, cost change records are written
 * for the referencing sca_matalloc bills, and then those bills are deleted.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料归集单反审核
 */
public class MatUseCollectUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the entries, organization and cost account that the validator and the transaction
     * steps read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("appnum");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("costaccount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.dataEntities;
                // Maps an "orgId@costaccountId" key to a map from entry id to the bill that owns
                // it, so one query runs per group and each hit is reported on its own bill. For
                // example, org 100 with no cost account gives key "100@0".
                Map<String, Map<Object, ExtendedDataEntity>> dataEntityMap = new HashMap<>(10);
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // 核算组织
                    Long orgId = getDynamicId(dataEntity, "org");
                    // 成本账簿
                    Long costaccountId = getDynamicId(dataEntity, "costaccount");
                    // 核算组织ID@成本账簿ID
                    String key = String.format("%s@%s", orgId, costaccountId);
                    // 物料归集单分录ID
                    List<Object> entryIds = dataEntity.getDynamicObjectCollection("entryentity").stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                    // Bills without entries cannot be referenced by allocation bills, so they add
                    // nothing to the map.
                    if (!entryIds.isEmpty()) {
                        Map<Object, ExtendedDataEntity> dataEntitys = dataEntityMap.computeIfAbsent(key, t -> new HashMap<>(10));
                        for (Object entryid : entryIds) {
                            dataEntitys.put(entryid, extendedDataEntity);
                        }
                    }
                }

                // Without any entries there is nothing to query.
                if (dataEntityMap.isEmpty()) {
                    return;
                }
                for (Map.Entry<String, Map<Object, ExtendedDataEntity>> entry : dataEntityMap.entrySet()) {
                    // Splits the key back into its organization and cost-account parts. Both parts
                    // are always present because getDynamicId returns 0 when a value is unset.
                    String[] keyArr = entry.getKey().split("@");
                    // 源单
                    QFilter souceFilter = new QFilter("matcollect", "in", entry.getValue().keySet());
                    // 凭证字号不为空
                    souceFilter.and("vouchernum", "not in", new String[]{" ", ""});
                    // 核算组织
                    souceFilter.and("org", "=", Long.parseLong(keyArr[0]));
                    // 成本账簿
                    if (!CadEmptyUtils.isEmpty(keyArr[1])) {
                        // The cost-account condition is added only when CadEmptyUtils judges that
                        // part non-empty. Without it, allocation bills of any cost account for the
                        // organization match.
                        souceFilter.and("costaccount", "=", Long.parseLong(keyArr[1]));
                    }
                    // The aliased columns feed the error message, and matcollect maps each hit
                    // back to its source bill.
                    DynamicObjectCollection bills = QueryServiceHelper.query("sca_matalloc",
                            "matcollect, material.number AS matNum, costaccount.name AS costAccountName",
                            new QFilter[]{souceFilter});
                    if (bills.isEmpty()) {
                        continue;
                    }
                    for (DynamicObject bill : bills) {
                        // Each voucher-bearing allocation bill adds one message, so a bill can
                        // receive several messages when several of its entries were allocated.
                        addErrorMessage(entry.getValue().get(bill.get("matcollect")), String.format(ResManager.loadKDString(
                                "不能反审核，成本账簿“%1$s”下，物料“%2$s”对应材料耗用分配单已生成凭证。", "MatUseCollectUnAuditOp_0", "macc-sca-form", new Object[0]),
                                bill.getString("costAccountName"),
                                bill.getString("matNum")));
                    }
                }
            }
        });
    }

    /**
     * Returns the id of the referenced object, or 0L when the field is unset.
     */
    private Long getDynamicId(DynamicObject dataEntity, String key) {
        DynamicObject dyn = dataEntity.getDynamicObject(key);
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return 0L;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 表头成本账簿为空时，取操作参数中的成本账簿
        DynamicObject[] dataEntities = e.getDataEntities();
        // Filling is attempted only when the caller passed costaccountid as an operation variable.
        boolean existCostAccountId = getOption().containsVariable("costaccountid");
        if(existCostAccountId){
            String costAccountStr = getOption().getVariableValue("costaccountid");
            for(DynamicObject dataEntity : dataEntities){
                // Only bills with an empty header cost account are filled, and only when the
                // variable itself is not empty. Each changed bill is saved at once.
                long costaccount = dataEntity.getLong("costaccount.id");
                if(CadEmptyUtils.isEmpty(costaccount) && !CadEmptyUtils.isEmpty(costAccountStr)){
                    dataEntity.set("costaccount", Long.parseLong(costAccountStr));
                    SaveServiceHelper.update(dataEntity);
                }
            }
        }
    }

    /**
     * Gathers the entry ids of all bills, then finds the sca_matalloc bills whose matcollect is
     * among them.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 物料统计单分录ID
        List<Object> matUseEntryIds = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            // 物料统计单分录ID
            List<Object> entryIds = dataEntity.getDynamicObjectCollection("entryentity").stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            matUseEntryIds.addAll(entryIds);
        }
        // 删除材料耗用分配单
        QFilter filter = new QFilter("matcollect", "in", matUseEntryIds);
        DynamicObjectCollection allocBills = QueryServiceHelper.query("sca_matalloc", "id", new QFilter[]{filter});
        Set<Long> allocBillIds = DynamicObjectHelper.getIdSet(allocBills, "id");
        // Change records are written before the delete, while the allocation bill ids still exist,
        // and the delete reuses the same filter.
        CostChangeRecHelper.writeCostChangeRecForAllocDel(allocBillIds);
        DeleteServiceHelper.delete("sca_matalloc", new QFilter[]{filter});
    }
}
