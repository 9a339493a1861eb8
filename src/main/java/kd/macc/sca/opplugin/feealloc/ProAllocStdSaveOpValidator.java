/*
 * Validates each bill on save, row by row. It rejects a cost centre that already appeared on an
 * earlier row and reports the 1-based row number of the repeat. For sub-entries whose cost driver
 * detail is set to WIP cost by material count, the sub-element must have type code "001", the same
 * code used to load the organisation's material sub-elements. As soon as one row uses that rule,
 * every such sub-element of the organisation must use it in that row. All failures are added as
 * messages and checking continues.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.SubElementHelper;

/**
 * 在产品费用(多)分配标准保存操作校验
 */
public class ProAllocStdSaveOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateOp(dataEntity);
        }
    }

    private void validateOp(ExtendedDataEntity exDataEntity) {
        // 核算组织含有成本要素属性为物料的集合
        Set<Long> allMatSubElements = SubElementHelper.getSubelementIdsByOrgId(exDataEntity.getDataEntity().getLong("org.id"), "001");

        DynamicObject dataEntity = exDataEntity.getDataEntity();
        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");

        Set<Long> costcenterIds = new HashSet<>(16);

        // The row counter starts at 1 and is incremented after the duplicate check, so with cost
        // centres X, Y, X the error reports row 3.
        int i = 1;
        for(DynamicObject allocItem: allocEntry){
            // 不能设置重复的成本中心
            Long costcenterId = allocItem.getLong("costcenter.id");
            // Set.add returns false when an earlier row already added this id, which flags the
            // repeat; the first occurrence is never reported.
            if(!costcenterIds.add(costcenterId)){
                this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("保存失败。第%s行不能设置重复的成本中心。", "ProAllocStdSaveOpValidator_2", "macc-sca-form", new Object[0]), i));
            }

            i++;
            DynamicObjectCollection productSubEntry = allocItem.getDynamicObjectCollection("productsubentry");

            Set<Long> subElementIdSet = Sets.newHashSetWithExpectedSize(8);
            Set<String> subEleNameSet = Sets.newHashSetWithExpectedSize(8);
            for(DynamicObject dynamicObject: productSubEntry){
                String costDriverDetail = dynamicObject.getString("costdriverdetail");
                if("4".equals(costDriverDetail)) {
                    // 已设置“在产成本按材料盘点计算”
                    Long subElementId = dynamicObject.getLong("subelement.id");
                    String type = dynamicObject.getString("subelement.type");
                    // 类型为物料的集合
                    if (type.equals("001")) {
                        subEleNameSet.add(dynamicObject.getString("subelement.name"));
                        subElementIdSet.add(subElementId);
                    } else {
                        this.addErrorMessage(exDataEntity, ResManager.loadKDString("成本子要素属性不等于物料的，不能设置“在产成本按材料盘点计算”。", "ProAllocStdSaveOpValidator_0", "macc-sca-form", new Object[0]));
                    }
                }
            }

            if (!subElementIdSet.isEmpty()) {
                // Any organisation material sub-element missing from this row's set fails the
                // save. Rows with no sub-entry on the rule skip this check through the isEmpty
                // test.
                Set<Long> diff = Sets.difference(allMatSubElements, subElementIdSet);
                if (!diff.isEmpty()) {
                    this.addErrorMessage(exDataEntity, ResManager.loadKDString("保存失败，存在属性为“物料”的成本子要素未全部设置“在产成本按材料盘点计算”。", "ProAllocStdSaveOpValidator_1", "macc-sca-form", new Object[0]));
                }
            }
        }

    }
}
