// Stand-in of the host platform's request context: one current user and org, set by the runner.
package kd.bos.context;

public class RequestContext {
    /**
     * One instance is shared by every caller and thread, unlike the platform, which keeps one
     * context per request thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String accountId = "standin";

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return accountId;
    }
}
