// Stand-in of the host platform's permission service: every permission unless the data takes it away.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Query;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class PermissionServiceHelper {
    /** The orgs a user may work in: the user's perm_userorg rows (user, org), or every bos_org when there are none. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Query.find("perm_userorg", new QFilter[]{new QFilter("user", "=", userId)})) {
            orgs.add(Values.toLong(Query.flat(row.get("org"))));
        }
        if (!orgs.isEmpty()) {
            return new HasPermOrgResult(false, orgs);
        }
        for (DynamicObject org : Store.rows("bos_org")) {
            orgs.add(Values.toLong(org.getPkValue()));
        }
        return new HasPermOrgResult(true, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        // appId, entity and permItem are ignored, giving the same orgs as getUserHasPermOrgs,
        // while the platform limits them to orgs granted that permission item on the entity.
        return getUserHasPermOrgs(userId);
    }

    /** A user has a permission item on an entity unless a perm_deny row (user, entity, permitem) takes it away. */
    public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItem) {
        return !QueryServiceHelper.exists("perm_deny", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)});
    }

    public static boolean hasNewPermission(long userId, String appId, String entity) {
        return hasSpecificPerm(userId, appId, entity, "new");
    }
}
