// Replacement of the kd.macc.cad module's MfgFeeAllocImportParam: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.dto;

/** What an in-centre allocation import runs for: app, org, cost account, period, multi-factory. */
public class MfgFeeAllocImportParam {
    private String appnum;
    private long org;
    private long costaccount;
    private long period;
    private boolean enableFactory;

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(long costaccount) {
        this.costaccount = costaccount;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }
}
