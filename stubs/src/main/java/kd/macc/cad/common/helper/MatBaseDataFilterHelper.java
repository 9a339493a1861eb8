// Replacement of the kd.macc.cad module's MatBaseDataFilterHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class MatBaseDataFilterHelper {

    /** Base data of the entity (e.g. pdm_route) the orgs may use: created by one of them, or shared (no creating org). Filters on the entity's createorg. */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        QFilter filter = new QFilter("createorg", "in", orgIds);
        filter.or("createorg", "is null", null);
        return filter;
    }
}
