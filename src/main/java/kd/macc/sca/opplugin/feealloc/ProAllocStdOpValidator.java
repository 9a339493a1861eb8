/*
 * Checks each allocation-standard bill on every operation except unaudit. For every allocation row
 * it looks at the product sub-entries whose cost driver detail is set to calculate by component
 * list. Such a sub-entry is accepted only when two things hold: its cost centre is in the set
 * returned by WipAllocStdService.getAllowAssemblyCC for the bill's organisation, and its
 * sub-element has type code "001"; otherwise an error is added. Within a row, once any sub-element
 * uses that rule, every "001" sub-element of the organisation must use it too. Errors are attached
 * to the bill and checking continues, so one bill can collect several messages.
 */
package kd.macc.sca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.sca.business.wipallocstd.WipAllocStdService;

import org.apache.commons.lang3.StringUtils;

/**
 * 在产品费用(多)分配标准操作校验（反审核除外）
 */
public class ProAllocStdOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operationName = this.getOperateKey();
        // Unaudit is skipped entirely, so reversing an audit never fails on these rules.
        if (!"unaudit".equals(operationName)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                validateOp(dataEntity);
            }
        }
    }

    private void validateOp(ExtendedDataEntity exDataEntity) {

        // 核算组织含有成本要素属性为物料的集合
        Set<Long> allMatSubElements = SubElementHelper.getSubelementIdsByOrgId(exDataEntity.getDataEntity().getLong("org.id"), "001");

        DynamicObject dataEntity = exDataEntity.getDataEntity();
        long orgId = dataEntity.getLong("org".concat(".id"));

        DynamicObjectCollection allocEntry = dataEntity.getDynamicObjectCollection("allocentry");

        // Fetched once per bill and reused for every row. A row whose cost centre is missing from
        // this set cannot use the component-list rule, which the error message describes as a
        // costing method other than work-order costing.
        Set<Long> allowAssemblyCC = WipAllocStdService.getAllowAssemblyCC(orgId);
        for(DynamicObject allocItem: allocEntry){
            long costCenterId = allocItem.getLong("costcenter".concat(".id"));
            String costCenterName = allocItem.getString("costcenter".concat(".name"));
            DynamicObjectCollection productSubEntry = allocItem.getDynamicObjectCollection("productsubentry");

            // Both sets are rebuilt for each allocation row, so the all-or-none check below
            // compares one row's sub-elements at a time.
            Set<Long> subElementIdSet = Sets.newHashSetWithExpectedSize(8);
            Set<String> subEleNameSet = Sets.newHashSetWithExpectedSize(8);
            for(DynamicObject dynamicObject: productSubEntry){
                String costDriverDetail = dynamicObject.getString("costdriverdetail");
                // 成本动因明细为“按组件清单计算”
                if("3".equals(costDriverDetail)){
                    if(allowAssemblyCC.contains(costCenterId)){
                        // 已设置了“按组件清单计算”
                        Long subElementId = dynamicObject.getLong("subelement.id");
                        String type = dynamicObject.getString("subelement.type");
                        // "001" is the same code used above to load the organisation's material
                        // sub-elements, so only those sub-elements can take part in the rule.
                        if(type.equals("001")){
                            subEleNameSet.add(dynamicObject.getString("subelement.name"));
                            subElementIdSet.add(subElementId);
                        } else {
                            this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本中心“%s”类型不为物料，但配置了“按组件清单计算”。", "ProAllocStdOpValidator_0", "macc-sca-form", new Object[0]), costCenterName));
                        }
                    } else {
                        this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本中心“%s”成本计算方法不为“工单成本”，但配置了“按组件清单计算”。", "ProAllocStdOpValidator_1", "macc-sca-form", new Object[0]), costCenterName));
                    }
                }
            }

            if (!subElementIdSet.isEmpty()) {
                // Sets.difference keeps the organisation's material sub-elements that are absent
                // from this row. With {A, B, C} in the organisation and the rule set on A and B,
                // diff is {C}, and the error names A and B.
                Set<Long> diff = Sets.difference(allMatSubElements, subElementIdSet);
                if (!diff.isEmpty()) {
                    String eleNames = StringUtils.join(subEleNameSet,",");
                    this.addErrorMessage(exDataEntity, String.format(ResManager.loadKDString("成本子要素“%s”已设置了“按组件清单计算”，则其它物料属性的成本子要素需要使用同一规则。", "ProAllocStdOpValidator_2", "macc-sca-form", new Object[0]), eleNames));
                }
            }
        }
    }

}
