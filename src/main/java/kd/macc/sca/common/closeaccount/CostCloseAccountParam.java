/*
 * Input for one close or reopen request in CostCloseAccountFacade. The three ids select the
 * close-table row and form the result key. The names only fill the rejection messages. closeperiod
 * is both the period written when closing and the period the calculation-result check uses.
 */
package kd.macc.sca.common.closeaccount;

/**
 * 成本关账参数：核算组织、生产组织、成本账簿及其名称，关账期间（成本账簿当前期间）
 */
public class CostCloseAccountParam {
    private Long calorg;
    private String calorgName;
    private Long manuorg;
    private String manuorgName;
    private Long costaccount;
    private String costaccountName;
    /**
     * doCloseAccount compares this value with the stored closeperiod_id. When it is null, the
     * already-closed check never rejects the combination.
     */
    private Long closeperiod;

    public Long getCalorg() {
        return calorg;
    }

    public void setCalorg(Long calorg) {
        this.calorg = calorg;
    }

    public String getCalorgName() {
        return calorgName;
    }

    public void setCalorgName(String calorgName) {
        this.calorgName = calorgName;
    }

    public Long getManuorg() {
        return manuorg;
    }

    public void setManuorg(Long manuorg) {
        this.manuorg = manuorg;
    }

    public String getManuorgName() {
        return manuorgName;
    }

    public void setManuorgName(String manuorgName) {
        this.manuorgName = manuorgName;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public String getCostaccountName() {
        return costaccountName;
    }

    public void setCostaccountName(String costaccountName) {
        this.costaccountName = costaccountName;
    }

    public Long getCloseperiod() {
        return closeperiod;
    }

    public void setCloseperiod(Long closeperiod) {
        this.closeperiod = closeperiod;
    }
}
