/*
 * Immutable value key that groups completed-cost detail rows. Two keys are the same group only
 * when all eighteen dimensions match, so the key can be used in a HashMap or HashSet. Fields are
 * set once in the constructor and read back through getters. equals, hashCode and toString all
 * cover the same fields in declaration order.
 */
package kd.macc.sca.common.costcalc.groupkey;

import java.util.Objects;

/**
 * 完工成本明细的分组键：组织、账簿、成本中心、成本核算对象、所属成本核算对象、产品类型及成本项目维度
 */
public class MatFinalGroupKey {
    /**
     * All id dimensions are primitive long, so there is no null for them, and a caller must store
     * an absent id as some number.
     */
    private final long orgId;
    private final long costAccountId;
    private final long costCenterid;
    private final long costObjectId;
    private final long belongCostObjectId;
    private final String productType;
    private final long resourceId;
    private final String costLevel;
    private final String calcBasis;
    private final long elementId;
    private final long subelementId;
    private final long materialId;
    private final long auxptyId;
    private final long matVersionId;
    private final String dataType;
    private final String diffType;
    private final String keycol;
    private final long keycolId;

    /**
     * Takes eighteen positional arguments, many of them long. Arguments passed in the wrong order
     * still compile, so callers must follow the declared order exactly.
     */
    public MatFinalGroupKey(long orgId, long costAccountId, long costCenterid, long costObjectId, long belongCostObjectId, String productType, long resourceId, String costLevel, String calcBasis, long elementId, long subelementId, long materialId, long auxptyId, long matVersionId, String dataType, String diffType, String keycol, long keycolId) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.costCenterid = costCenterid;
        this.costObjectId = costObjectId;
        this.belongCostObjectId = belongCostObjectId;
        this.productType = productType;
        this.resourceId = resourceId;
        this.costLevel = costLevel;
        this.calcBasis = calcBasis;
        this.elementId = elementId;
        this.subelementId = subelementId;
        this.materialId = materialId;
        this.auxptyId = auxptyId;
        this.matVersionId = matVersionId;
        this.dataType = dataType;
        this.diffType = diffType;
        this.keycol = keycol;
        this.keycolId = keycolId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getCostCenterid() {
        return costCenterid;
    }

    public long getCostObjectId() {
        return costObjectId;
    }

    public long getBelongCostObjectId() {
        return belongCostObjectId;
    }

    public String getProductType() {
        return productType;
    }

    public long getResourceId() {
        return resourceId;
    }

    public String getCostLevel() {
        return costLevel;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubelementId() {
        return subelementId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public long getMatVersionId() {
        return matVersionId;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDiffType() {
        return diffType;
    }

    public String getKeycol() {
        return keycol;
    }

    public long getKeycolId() {
        return keycolId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MatFinalGroupKey)) {
            return false;
        }
        MatFinalGroupKey k = (MatFinalGroupKey) o;
        // Long dimensions compare with ==, and String ones with Objects.equals, so two null
        // product types or cost levels count as equal. For example, keys that differ only in
        // diffType, "A" against "B", are separate groups.
        return orgId == k.orgId && costAccountId == k.costAccountId && costCenterid == k.costCenterid && costObjectId == k.costObjectId && belongCostObjectId == k.belongCostObjectId && Objects.equals(productType, k.productType) && resourceId == k.resourceId && Objects.equals(costLevel, k.costLevel) && Objects.equals(calcBasis, k.calcBasis) && elementId == k.elementId && subelementId == k.subelementId && materialId == k.materialId && auxptyId == k.auxptyId && matVersionId == k.matVersionId && Objects.equals(dataType, k.dataType) && Objects.equals(diffType, k.diffType) && Objects.equals(keycol, k.keycol) && keycolId == k.keycolId;
    }

    @Override
    public int hashCode() {
        // Hashes the same eighteen fields that equals compares, which keeps equal keys in one
        // bucket; a field added to equals must be added here too. Objects.hash boxes every long
        // into a new array on each call.
        return Objects.hash(orgId, costAccountId, costCenterid, costObjectId, belongCostObjectId, productType, resourceId, costLevel, calcBasis, elementId, subelementId, materialId, auxptyId, matVersionId, dataType, diffType, keycol, keycolId);
    }

    @Override
    public String toString() {
        // Prints values only, comma-joined in declaration order, for example
        // MatFinalGroupKey{1,2,...}, and a null String prints as null. A String value that
        // contains a comma makes the fields ambiguous to split.
        return "MatFinalGroupKey{" + orgId + "," + costAccountId + "," + costCenterid + "," + costObjectId + "," + belongCostObjectId + "," + productType + "," + resourceId + "," + costLevel + "," + calcBasis + "," + elementId + "," + subelementId + "," + materialId + "," + auxptyId + "," + matVersionId + "," + dataType + "," + diffType + "," + keycol + "," + keycolId + "}";
    }
}
