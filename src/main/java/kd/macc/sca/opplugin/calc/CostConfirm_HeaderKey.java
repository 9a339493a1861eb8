/*
 * Value key of five header ids, so that equal sets of dimensions collapse to one map entry. The
 * fields are read only by equals and hashCode, so the key cannot be taken apart again.
 */
package kd.macc.sca.opplugin.calc;

import java.util.Objects;

/**
 * 成本确认单、完工结算差异单表头维度：组织 + 成本账簿 + 期间 + 成本中心 + 成本核算对象
 */
class CostConfirm_HeaderKey {
    private final long orgId;
    private final long costAccountId;
    private final long periodId;
    private final long costCenterId;
    private final long costObjectId;

    CostConfirm_HeaderKey(long orgId, long costAccountId, long periodId, long costCenterId, long costObjectId) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.periodId = periodId;
        this.costCenterId = costCenterId;
        this.costObjectId = costObjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CostConfirm_HeaderKey)) {
            return false;
        }
        CostConfirm_HeaderKey key = (CostConfirm_HeaderKey) o;
        // All five ids must match, so keys with the same org, book, period and center but
        // different cost objects stay separate.
        return orgId == key.orgId && costAccountId == key.costAccountId && periodId == key.periodId
                && costCenterId == key.costCenterId && costObjectId == key.costObjectId;
    }

    @Override
    public int hashCode() {
        // Hashes the same five ids that equals compares, so equal keys always land in one bucket.
        return Objects.hash(orgId, costAccountId, periodId, costCenterId, costObjectId);
    }
}
