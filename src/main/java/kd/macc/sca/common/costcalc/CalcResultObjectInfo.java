/*
 * Per-cost-object data for joint and by-product calculation. ScaCalcHelper.isContainsProductFacted
 * reads productType and finishQty from a map of these objects.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;

/**
 * 计算结果中一个主联副产品成本核算对象的信息：产品类型、本期完工数量、分配权重
 */
public class CalcResultObjectInfo {
    private long costObjectId;
    private String productType;
    /**
     * finishQty starts at zero, so an object counts as finished only after a nonzero quantity is
     * set. weight defaults to one.
     */
    private BigDecimal finishQty = BigDecimal.ZERO;
    private BigDecimal weight = BigDecimal.ONE;

    public long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    public void setFinishQty(BigDecimal finishQty) {
        this.finishQty = finishQty;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }
}
