// Replacement of the kd.macc.cad module's ProcessStructInfo: written from its callers in kd.macc.sca.
package kd.macc.cad.common.dto;

/** One operation of a production order's process structure (cad_processstructure): operation no., sequence no., row id. */
public class ProcessStructInfo {
    private String oprno;
    private String processseq;
    private Long processentryid;

    public String getOprno() {
        return oprno;
    }

    public void setOprno(String oprno) {
        this.oprno = oprno;
    }

    public String getProcessseq() {
        return processseq;
    }

    public void setProcessseq(String processseq) {
        this.processseq = processseq;
    }

    public Long getProcessentryid() {
        return processentryid;
    }

    public void setProcessentryid(Long processentryid) {
        this.processentryid = processentryid;
    }
}
