/*
 * Carries the report's filters and display switches into DiffCheckQueryHelper.queryDiff through
 * plain getters and setters that perform no checks.
 */
package kd.macc.sca.algox.restore.report;

import java.util.List;

/**
 * 差异分摊对数表的查询参数
 */
public class DiffCheckReportArgs {

    /**
     * orgId, costaccountId and period are matched with equality on both the allocation and the
     * calculation source.
     */
    private Long orgId;
    private Long costaccountId;
    private Long period;
    /**
     * When null or empty, costcenters and products apply no filter.
     */
    private List<Long> costcenters;
    private List<Long> products;
    /**
     * showdiffdetail turns on difftype grouping and the diffTypes filter; when it is off,
     * diffTypes is ignored.
     */
    private boolean showdiffdetail;
    /**
     * When true, only rows with non-zero checkamount are kept.
     */
    private boolean showdiffonly;
    /**
     * When true, allocation rows without a product are kept.
     */
    private boolean displayunallocdiff;
    /**
     * Searched by substring for dimension names; null is treated as ",material,".
     */
    private String muldisplaymodel;
    private String[] diffTypes;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public List<Long> getCostcenters() {
        return costcenters;
    }

    public void setCostcenters(List<Long> costcenters) {
        this.costcenters = costcenters;
    }

    public List<Long> getProducts() {
        return products;
    }

    public void setProducts(List<Long> products) {
        this.products = products;
    }

    public boolean isShowdiffdetail() {
        return showdiffdetail;
    }

    public void setShowdiffdetail(boolean showdiffdetail) {
        this.showdiffdetail = showdiffdetail;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public boolean isDisplayunallocdiff() {
        return displayunallocdiff;
    }

    public void setDisplayunallocdiff(boolean displayunallocdiff) {
        this.displayunallocdiff = displayunallocdiff;
    }

    public String getMuldisplaymodel() {
        return muldisplaymodel;
    }

    public void setMuldisplaymodel(String muldisplaymodel) {
        this.muldisplaymodel = muldisplaymodel;
    }

    public String[] getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(String[] diffTypes) {
        this.diffTypes = diffTypes;
    }
}
