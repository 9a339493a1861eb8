// Replacement of the kd.macc.cad module's AutoExecSchemeDTO: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One run of an automatic execution scheme: the app, the executing user, the scheme's rows as
 * [business type, operation number], its org rows as [org, cost account, user] and the log being gathered.
 */
public class AutoExecSchemeDTO {
    private String appnum;
    private Long executor;
    private List<String[]> entityAndOperKeyList = new ArrayList<>();
    private List<Long[]> orgCostAccountUserList = new ArrayList<>();
    private final SchemeLog schemeLog = new SchemeLog();

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public List<String[]> getEntityAndOperKeyList() {
        return entityAndOperKeyList;
    }

    public void setEntityAndOperKeyList(List<String[]> entityAndOperKeyList) {
        this.entityAndOperKeyList = entityAndOperKeyList;
    }

    public List<Long[]> getOrgCostAccountUserList() {
        return orgCostAccountUserList;
    }

    public void setOrgCostAccountUserList(List<Long[]> orgCostAccountUserList) {
        this.orgCostAccountUserList = orgCostAccountUserList;
    }

    public SchemeLog getSchemeLog() {
        return schemeLog;
    }
}
