/*
 * Saves material-use collection bills after checking them, and on save stores non-positive
 * quantities for one business type. The validator checks each bill in three steps. First, it
 * rejects entries whose quantity is zero, unless the source bill type exempts them. Second, it
 * requires an auxiliary property on entries whose material has auxiliary properties enabled.
 * Third, for bills whose source is TPLIMPORT, it checks the cost-parameter collection way and the
 * production organization. Before the transaction, bills of business type PRODUCTMATFALLBACK have
 * their positive entry quantities negated.
 */
package kd.macc.sca.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料分录保存校验
 */
public class MatUseCollectSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the header and entry fields that the validator and the quantity-sign step read, so they
     * are loaded with each bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("costcenter");
        fieldKeys.add("biztype");
        fieldKeys.add("source");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.qty");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.matversion");
        fieldKeys.add("entryentity.auxpty");
        fieldKeys.add("entryentity.lotcoderule");
        fieldKeys.add("entryentity.project");
        fieldKeys.add("entryentity.tracknumber");
        fieldKeys.add("entryentity.configuredcode");
        fieldKeys.add("entryentity.lotcoderule");
        fieldKeys.add("entryentity.keycol");
        fieldKeys.add("entryentity.keycolid");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Checks each bill on its own, and attaches every error to the bill that caused it.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject matUseCollect = dataEntity.getDataEntity();
                    // Reads the number of the referenced source bill type, which decides whether a
                    // zero quantity is allowed.
                    String srcbilltype = matUseCollect.getString("srcbilltype.number");
                    Boolean qytZeroValidate = getQtyZeroValidate(srcbilltype);
                    DynamicObjectCollection entries = matUseCollect.getDynamicObjectCollection("entryentity");
                    // Row numbers start at 1 and match entry positions, so the third entry is
                    // reported as row 3.
                    int row = 0;
                    for (DynamicObject entry : entries) {
                        row++;
                        BigDecimal qty = entry.getBigDecimal("qty");
                        // Uses compareTo rather than equals, so a value such as 0.00 also counts
                        // as zero whatever its scale.
                        if (qty.compareTo(BigDecimal.ZERO) == 0 && qytZeroValidate) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料分录第%s行不满足条件：数量≠0。", "MatUseCollectSaveOp_0", "macc-sca-form", new Object[0]), row));
                        }
                    }
                    // Auxiliary-property errors are built outside the validator and added to the
                    // same bill, one message per failing entry.
                    List<String> errorMsgs = validateMatRelationMustInput(entries);
                    if (!CollectionUtils.isEmpty(errorMsgs)) {
                        errorMsgs.forEach(e1 -> addErrorMessage(dataEntity, e1));
                    }
                    String source = dataEntity.getDataEntity().getString("source");
                    // Only bills imported through the template get the cost-parameter and
                    // production-organization checks.
                    String newType = "TPLIMPORT";
                    if (newType.equalsIgnoreCase(source)) {
                        checkCostParam(dataEntity, newType);
                        checkManuorg(dataEntity);
                    }
                }
            }

            // Returns FALSE only for cal_costadjust_subentity. Any other number, including null,
            // keeps the zero-quantity rule on.
            private Boolean getQtyZeroValidate(String srcbilltype) {
                Boolean qytZeroValidate = Boolean.TRUE;
                if ("cal_costadjust_subentity".equals(srcbilltype)) {
                    qytZeroValidate = Boolean.FALSE;
                }
                return qytZeroValidate;
            }

            // The production organization is optional. When it is set, it must be in the list of
            // production organizations the user may use for the accounting organization on
            // sca_matusecollect, and a null list also fails.
            private void checkManuorg(ExtendedDataEntity dataEntity) {
                DynamicObject dy = dataEntity.getDataEntity();
                Long accountorg = (Long) dy.getDynamicObject("org").getPkValue();
                DynamicObject manuorgData = dy.getDynamicObject("manuorg");
                if (manuorgData != null) {
                    Long manuorg = (Long) manuorgData.getPkValue();
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg, "sca_matusecollect");
                    if (manuorgList == null || !manuorgList.contains(manuorg)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("导入失败。生产组织与核算组织没有委托关系，不能导入。", "MatUseCollectSaveOp_8", "macc-sca-form", new Object[0]));
                    }
                }
            }

            // Passes if cad_sysparam has a row for this accounting organization and cost center
            // with matcollectway equal to newType, or failing that an organization-level row
            // (costcenter 0) with it. Otherwise it reports the way that is actually configured.
            // For example, with org 100 and center 5, it first looks for (100, 5, TPLIMPORT), then
            // (100, 0, TPLIMPORT), then reads the way set on (100, 5), and falls back to (100, 0).
            private void checkCostParam(ExtendedDataEntity dataEntity, String newType) {
                String costParamEntity = "cad_sysparam";
                DynamicObject dy = dataEntity.getDataEntity();
                Long accountorg = (Long) dy.getDynamicObject("org").getPkValue();
                Long costcenter = (Long) dy.getDynamicObject("costcenter").getPkValue();
                QFilter accountorgQF = new QFilter("accountorg", "=", accountorg);
                QFilter costcenterQF = new QFilter("costcenter", "=", costcenter);
                QFilter costcenterQFNull = new QFilter("costcenter", "=", 0L);
                QFilter completetype = new QFilter("matcollectway", "=", newType);
                boolean hasAccountAndCost = QueryServiceHelper.exists(costParamEntity, new QFilter[]{accountorgQF, costcenterQF, completetype});
                if (hasAccountAndCost) {
                    return;
                }
                boolean hasAccount = QueryServiceHelper.exists(costParamEntity, new QFilter[]{accountorgQF, costcenterQFNull, completetype});
                if (hasAccount) {
                    return;
                }
                DynamicObjectCollection result = QueryServiceHelper.query(costParamEntity, "id, matcollectway", new QFilter[]{accountorgQF, costcenterQF});
                String showCompletetype = showCompletetype(result);
                // An empty result means no row at cost-center level has a non-blank collection
                // way, so the organization-level rows are read instead.
                if ("".equals(showCompletetype)) {
                    DynamicObjectCollection result2 = QueryServiceHelper.query(costParamEntity, "id, matcollectway", new QFilter[]{accountorgQF, costcenterQFNull});
                    showCompletetype = showCompletetype(result2);
                }
                // The message is added whenever neither exists-check passed, even when no
                // configured way was found and the name is empty.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("导入失败，成本参数设置的材料归集新增方式为“%s”。", "MatUseCollectSaveOp_9", "macc-sca-form", new Object[0]), showCompletetype));
            }

            // Returns the SysParamEnum display name of the first row whose matcollectway is not
            // empty, or an empty string when there is no such row.
            private String showCompletetype(DynamicObjectCollection result) {
                if (result == null || result.isEmpty()) {
                    return "";
                }
                String realCompletetype = "";
                for (DynamicObject costparam : result) {
                    realCompletetype = costparam.getString("matcollectway");
                    if (!"".equals(realCompletetype)) {
                        SysParamEnum enumByValue = SysParamEnum.getEnumByValue(realCompletetype);
                        return enumByValue.getName();
                    }
                }
                return "";
            }
        });

    }

    /**
     * The material field may hold a loaded object or a raw id, and the id form is resolved through
     * CostObjectHelper. Entries whose material cannot be resolved are skipped. One message is
     * returned per entry whose material has auxiliary properties enabled but whose auxiliary
     * property is empty.
     */
    private List<String> validateMatRelationMustInput(DynamicObjectCollection entries) {
        List<String> results = new ArrayList<>();
        int row = 0;
        for (DynamicObject entry : entries) {
            // The row counter moves before any skip, so numbers still match entry positions when
            // earlier entries are skipped.
            row++;
            // 物料
            DynamicObject material = null;
            if (entry.get("material") instanceof DynamicObject) {
                material = entry.getDynamicObject("material");
            } else {
                material = CostObjectHelper.getMaterialById(entry.getLong("material"));
            }
            // 辅助属性
            Long auxpty = 0L;
            // The auxiliary property id is read from the referenced object when it is loaded, and
            // from the raw value otherwise.
            if (entry.get("auxpty") instanceof DynamicObject) {
                auxpty = entry.getLong("auxpty.id");
            } else {
                auxpty = entry.getLong("auxpty");
            }

            if (material == null) {
                continue;
            }
            // 辅助属性校验
            boolean enableAuxprop = BomRouterHelper.isEnableAuxprop(material);
            if (enableAuxprop && CadEmptyUtils.isEmpty(auxpty)) {
                String errMsg = String.format(ResManager.loadKDString("明细信息第%1$s行物料：%2$s已启用辅助属性，请填写辅助属性。", "MatUseCollectSaveOp_4", "macc-sca-form", new Object[0]),
                        row,
                        material.getString("number"));
                results.add(errMsg);
            }
        }
        return results;
    }

    /**
     * For PRODUCTMATFALLBACK bills, stores every entry quantity as non-positive. For example, 5
     * becomes -5, while -3 and 0 are left as they are.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String biztype = dataEntity.getString("biztype");
            if ("PRODUCTMATFALLBACK".equals(biztype)) {
                DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    BigDecimal qty = entry.getBigDecimal("qty");
                    if (qty.compareTo(BigDecimal.ZERO) > 0) {
                        qty = qty.multiply(new BigDecimal(-1));
                    }
                    // Written back for every entry, including ones whose value did not change.
                    entry.set("qty", qty);
                }
            }
        }
    }


    /**
     * Adds no behaviour of its own and only defers to the base class.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
