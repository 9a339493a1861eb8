// Replacement of the kd.macc.cad module's SchemeLogDetail: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.dto;

import java.util.List;

/** One line of a scheme log: business, operation, detail text and its per org / account counts. */
public class SchemeLogDetail {
    private String businessname;
    private String opername;
    private String detail;
    private List<SchemeLogSubDetail> schemeLogSubDetail;

    public String getBusinessname() {
        return businessname;
    }

    public void setBusinessname(String businessname) {
        this.businessname = businessname;
    }

    public String getOpername() {
        return opername;
    }

    public void setOpername(String opername) {
        this.opername = opername;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public List<SchemeLogSubDetail> getSchemeLogSubDetail() {
        return schemeLogSubDetail;
    }

    public void setSchemeLogSubDetail(List<SchemeLogSubDetail> schemeLogSubDetail) {
        this.schemeLogSubDetail = schemeLogSubDetail;
    }
}
