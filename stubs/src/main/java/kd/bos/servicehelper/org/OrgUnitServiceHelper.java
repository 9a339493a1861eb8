// Stand-in of the host platform's org service, over bos_org and bos_org_relation rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class OrgUnitServiceHelper {
    /** Whether a bos_org has an org function (its "orgfunctions" text, e.g. "10,04"). */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = Store.row("bos_org", orgId);
        return org != null && Arrays.asList(org.getString("orgfunctions").split(",")).contains(function);
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> out = new ArrayList<>();
        for (Long id : orgIds) {
            if (checkOrgFunction(id, function)) {
                out.add(id);
            }
        }
        return out;
    }

    public static List<Long> getAllOrg(String function) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject org : Store.rows("bos_org")) {
            if (checkOrgFunction(Values.toLong(org.getPkValue()), function)) {
                out.add(Values.toLong(org.getPkValue()));
            }
        }
        return out;
    }

    /** The orgs of function toView that an org of function fromView delegates to: bos_org_relation rows
     * (fromorg, toorg, fromview, toview); the org itself too when includeSelf and it has function toView. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf && checkOrgFunction(orgId, toView)) {
            out.add(orgId);
        }
        for (DynamicObject row : Query.find("bos_org_relation", new QFilter[]{new QFilter("fromorg", "=", orgId),
                new QFilter("fromview", "=", fromView), new QFilter("toview", "=", toView)})) {
            long to = Values.toLong(Query.flat(row.get("toorg")));
            if (!out.contains(to)) {
                out.add(to);
            }
        }
        return out;
    }
}
