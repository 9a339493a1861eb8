// Replacement of the kd.macc.cad module's PermissionHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PermissionHelper {

    /** Whether the user holds the entity's permission item in the org. Reads the user's permissions through PermissionServiceHelper. */
    public static boolean checkOrgPermission(Long userId, Long orgId, String entityId, String permItem) {
        return hasPermission(userId, null, orgId, entityId, permItem);
    }

    /** Whether the current user holds the entity's permission item in the org for the app. Reads the user's permissions. */
    public static boolean checkPermission(String appId, Long orgId, String entityId, String permItem) {
        return hasPermission(RequestContext.get().getCurrUserId(), appId, orgId, entityId, permItem);
    }

    static boolean hasPermission(long userId, String appId, Long orgId, String entityId, String permItem) {
        if (!PermissionServiceHelper.hasSpecificPerm(userId, appId, entityId, permItem)) {
            return false;
        }
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId);
    }

    /**
     * The orgs in which the user holds the entity's permission item: null when the user holds it in every
     * org, empty when the item is denied. Reads the user's permissions.
     */
    public static List<Long> getUserPermOrgs(Long userId, String entityId, String permItem) {
        if (!PermissionServiceHelper.hasSpecificPerm(userId, null, entityId, permItem)) {
            return new ArrayList<>();
        }
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, null, entityId, permItem);
        return orgs.hasAllOrgPerm() ? null : new ArrayList<>(orgs.getHasPermOrgs());
    }

    /**
     * Lets the bill be changed only by a user who may work in the org of its cost account: otherwise the
     * form turns read-only and the cost account field is locked. Reads cal_bd_costaccount (id, calorg) and
     * the user's permitted orgs.
     */
    public static void setBillPermission(IFormView view, String costAccountField, String costAccountId) {
        if (CadEmptyUtils.isEmpty(costAccountId) || "0".equals(costAccountId)) {
            return;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(costAccountId))});
        if (costAccount == null || costAccount.getLong("calorg") == 0L) {
            return;
        }
        HasPermOrgResult orgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        if (!orgs.hasAllOrgPerm() && !orgs.getHasPermOrgs().contains(costAccount.getLong("calorg"))) {
            view.setStatus(OperationStatus.VIEW);
            view.setEnable(Boolean.FALSE, costAccountField);
        }
    }
}
