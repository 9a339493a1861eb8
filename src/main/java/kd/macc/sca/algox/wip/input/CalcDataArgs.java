/*
 * Mutable holder of one calculation run's scope and options, filled through setters. Id setters
 * take Object and pass it through toLong, so callers may hand in any Number or numeric text.
 * Collections are stored and returned as the same instances, so changes made through a getter's
 * result reach these args. Two account fields coexist: costAcctId drives FinishCalcHelper's range
 * filters, and costAccountId is filled from it by initGroupCalcParam when unset.
 */
package kd.macc.sca.algox.wip.input;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 期末成本计算、完工产品结算的计算参数：范围（组织、账簿、期间、成本中心、生产组织、成本对象）与计算选项
 */
public class CalcDataArgs {
    private long time;
    private Long orgId;
    private Long costAcctId;
    private Long costAccountId;
    private Long currencyId;
    private Long periodId;
    private Date startDate;
    private Date endDate;
    /**
     * Starts as an empty list, so the getter is non-null unless null is set. getRangeCostObject
     * treats null and empty alike as no cost-center bound.
     */
    private List<Long> costCenterIds = new ArrayList<>(10);
    /**
     * Null until set. Null or empty means no production-org bound in
     * getGroupOrgCostaccountQFilter.
     */
    private Set<Long> manuOrgIds;
    private Set<Object> costObjects;
    private Map<String, Long> ccAndCoInfos;
    private String calcVersion;
    private String matCalType;
    private String mfgCalType;
    private String costTypeId;

    /**
     * Numbers are narrowed with longValue, which truncates: Integer 5 gives 5 and BigDecimal 1.9
     * gives 1. Anything else goes through its string form, so "123" gives 123 and non-numeric text
     * throws NumberFormatException.
     */
    private static Long toLong(Object id) {
        if (id == null) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = toLong(orgId);
    }

    public Long getCostAcctId() {
        return costAcctId;
    }

    public void setCostAcctId(Object costAcctId) {
        this.costAcctId = toLong(costAcctId);
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Object costAccountId) {
        this.costAccountId = toLong(costAccountId);
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Object currencyId) {
        this.currencyId = toLong(currencyId);
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Object periodId) {
        this.periodId = toLong(periodId);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Set<Object> getCostObjects() {
        return costObjects;
    }

    public void setCostObjects(Set<Object> costObjects) {
        this.costObjects = costObjects;
    }

    public Map<String, Long> getCcAndCoInfos() {
        return ccAndCoInfos;
    }

    public void setCcAndCoInfos(Map<String, Long> ccAndCoInfos) {
        this.ccAndCoInfos = ccAndCoInfos;
    }

    public String getCalcVersion() {
        return calcVersion;
    }

    public void setCalcVersion(String calcVersion) {
        this.calcVersion = calcVersion;
    }

    public String getMatCalType() {
        return matCalType;
    }

    public void setMatCalType(String matCalType) {
        this.matCalType = matCalType;
    }

    public String getMfgCalType() {
        return mfgCalType;
    }

    public void setMfgCalType(String mfgCalType) {
        this.mfgCalType = mfgCalType;
    }

    public String getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }
}
