/*
 * Picks one cost account id for an accounting org by taking the first row StartCostHelper returns.
 * A null or 0 org and an empty result both give 0, never null.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.common.helper.StartCostHelper;

/**
 * 成本账簿
 */
public class CostAccountHelper {

    /**
     * 核算组织的默认成本账簿：应用已启用且结束初始化的账簿中主账簿优先，没有时返回 0
     */
    public static Long getDefaultAccountByAcctOrg(Long acctOrgId, String appNum) {
        if (acctOrgId == null || acctOrgId == 0L) {
            return 0L;
        }
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(acctOrgId, Boolean.TRUE, appNum);
        return costAccounts.isEmpty() ? 0L : costAccounts.get(0).getLong("id");
    }
}
