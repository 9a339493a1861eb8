/*
 * Decides whether a cost center and sub-element may use component-list allocation.
 * getAllowAssemblyCC lists the org's cost centers whose calcmethod is WORKORDER, and
 * isAllowAssemblyByOrgCc checks the cost center against that list before checking the sub-element
 * type.
 */
package kd.macc.sca.business.wipallocstd;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品分配标准服务：按组件清单计算（成本动因明细 3）只允许用于成本计算方法为“工单成本”的成本中心、属性为物料的成本子要素
 */
public class WipAllocStdService {

    /**
     * 成本计算方法：工单成本
     */
    public static final String CALCMETHOD_WORKORDER = "WORKORDER";

    /**
     * Compared with equals on this constant, so a null subElementType is rejected.
     */
    private static final String MATERIAL_TYPE = "001";

    /**
     * 核算组织下成本计算方法为工单成本的成本中心（bos_costcenter：accountorg、calcmethod）
     */
    public static Set<Long> getAllowAssemblyCC(long orgId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and(new QFilter("calcmethod", "=", CALCMETHOD_WORKORDER));
        Set<Long> costCenterIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            costCenterIds.add(row.getLong("id"));
        }
        return costCenterIds;
    }

    /**
     * 成本中心与成本子要素属性是否允许按组件清单计算：允许时返回空串，否则返回提示
     */
    public static String isAllowAssemblyByOrgCc(long orgId, long costCenterId, String costCenterName, String subElementType) {
        // The cost center list is queried afresh on every call, and the cost center test comes
        // first, so its message wins when both fail.
        if (!getAllowAssemblyCC(orgId).contains(costCenterId)) {
            return String.format(ResManager.loadKDString("成本中心“%s”成本计算方法不为“工单成本”，不能选择“按组件清单计算”。",
                    "WipAllocStdService_0", "macc-sca-business"), costCenterName);
        }
        if (!MATERIAL_TYPE.equals(subElementType)) {
            return ResManager.loadKDString("成本子要素属性不为物料，不能选择“按组件清单计算”。", "WipAllocStdService_1",
                    "macc-sca-business");
        }
        // An empty string, not null, signals that the choice is allowed, so callers test for
        // emptiness.
        return "";
    }
}
