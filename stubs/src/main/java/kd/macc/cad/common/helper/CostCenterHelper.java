// Replacement of the kd.macc.cad module's CostCenterHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Which cost centres (bos_costcenter) belong to an accounting org and, optionally, to its production orgs. */
public class CostCenterHelper {

    /**
     * Filter on bos_costcenter for the accounting org's cost centres (accountorg); with production orgs given,
     * only those that an audited, now effective mapping of the app (sca when none) assigns to one of them:
     * cad_centermanuorg (org, manuorg, billstatus "C", effectdate, expdate, appnum, entryentity.costcenter).
     * The entity the filter is for is not needed by the stand-in.
     */
    public static QFilter getCostCenterFilter(Long orgId, List<Long> manuOrgIds, String appId, String entityId) {
        QFilter filter = new QFilter("accountorg", "=", orgId == null ? 0L : orgId);
        List<Long> manuOrgs = new ArrayList<>();
        if (manuOrgIds != null) {
            for (Long id : manuOrgIds) {
                if (id != null && id != 0L) {
                    manuOrgs.add(id);
                }
            }
        }
        if (manuOrgs.isEmpty()) {
            return filter;
        }
        Date now = new Date();
        QFilter mapping = new QFilter("org", "=", orgId).and("manuorg", "in", manuOrgs)
                .and("billstatus", "=", "C").and("effectdate", "<=", now).and("expdate", ">", now)
                .and("appnum", "=", appId == null || appId.isEmpty() ? "sca" : appId);
        Set<Long> centers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter",
                new QFilter[]{mapping})) {
            if (row.getLong("costcenter") != 0L) {
                centers.add(row.getLong("costcenter"));
            }
        }
        return filter.and("id", "in", new ArrayList<>(centers));
    }
}
