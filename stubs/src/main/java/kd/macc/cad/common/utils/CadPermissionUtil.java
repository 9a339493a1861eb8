// Replacement of the kd.macc.cad module's CadPermissionUtil: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CadPermissionUtil {

    /**
     * Whether the user holds the entity's permission item in every given org. {@code orgIds} is one id, or
     * when {@code isList} a list in text form ("[1, 2]" or ["1","2"]). Reads the user's permissions through
     * PermissionServiceHelper.
     */
    public static boolean check(long userId, String orgIds, boolean isList, String appId, String entityId, String permItem) {
        if (!PermissionServiceHelper.hasSpecificPerm(userId, appId, entityId, permItem)) {
            return false;
        }
        List<Long> orgs = new ArrayList<>();
        if (orgIds != null) {
            String text = isList ? orgIds.replace("[", "").replace("]", "").replace("\"", "") : orgIds;
            for (String part : text.split(",")) {
                String s = part.trim();
                if (!s.isEmpty()) {
                    orgs.add(Long.valueOf(s));
                }
            }
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
        if (result.hasAllOrgPerm()) {
            return true;
        }
        for (Long org : orgs) {
            if (org != 0L && !result.getHasPermOrgs().contains(org)) {
                return false;
            }
        }
        return true;
    }
}
