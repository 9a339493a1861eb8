// Stand-in of the host platform's list show parameter.
package kd.bos.list;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends BaseShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String f7Style;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setF7Style(int style) {
        this.f7Style = String.valueOf(style);
    }

    /**
     * This setter ignores its argument in this stub, as do setShowFilter, setShowQuickFilter,
     * setShowApproved and setShowUsed below; the platform's parameter keeps these settings for the
     * list it opens.
     */
    public void setF7ClickByFilter(boolean f7ClickByFilter) {
    }

    public void setShowFilter(boolean show) {
    }

    public void setShowQuickFilter(boolean show) {
    }

    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    public void setShowApproved(boolean show) {
    }

    public void setShowUsed(boolean show) {
    }

    @Override
    public String toString() {
        List<QFilter> filters = new java.util.ArrayList<>(listFilterParameter.getQFilters());
        if (listFilterParameter.getFilter() != null) {
            filters.add(listFilterParameter.getFilter());
        }
        return (billFormId == null ? getFormId() : billFormId) + (filters.isEmpty() ? "" : " filters " + filters)
                + (getCustomParams().isEmpty() ? "" : " " + getCustomParams())
                + (linkQueryPkIdCollection == null ? "" : " linked " + linkQueryPkIdCollection);
    }
}
