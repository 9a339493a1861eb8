// Stand-in of the host platform's base data service: base data are shared, owned by their creating org, or assigned
// to other orgs (basedata_assign rows: entity, data, org).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class BaseDataServiceHelper {
    /** Base data an org may use: rows created by that org, by none (shared), or assigned to it (basedata_assign rows). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Object> assigned = new ArrayList<>();
        for (DynamicObject row : Query.find("basedata_assign", new QFilter[]{new QFilter("entity", "=", entity), new QFilter("org", "=", orgId)})) {
            assigned.add(Query.flat(row.get("data")));
        }
        QFilter filter = new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null"));
        return assigned.isEmpty() ? filter : filter.or(new QFilter("id", "in", assigned));
    }
}
