// Replacement of the kd.macc.cad module's OrgHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.param.AppParam;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/** Accounting orgs are bos_org rows with org function "10", production orgs those with "04". */
public class OrgHelper {

    private static final String ACCOUNT_ORG = "10";
    private static final String PRODUCE_ORG = "04";
    private static final String VIEW_PERM = "47150e89000000ac";

    /**
     * Whether the accounting org accounts by several factories: its cost app parameter "multifactoryaccount"
     * (app /KIUHEXROK3D, view 10). Reads the org's app parameters through SystemParamServiceHelper.
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (orgId == null) {
            return false;
        }
        AppParam appParam = new AppParam();
        appParam.setAppId("/KIUHEXROK3D");
        appParam.setViewType(ACCOUNT_ORG);
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam,
                Collections.singletonList(orgId));
        Map<String, Object> param = params == null ? null : params.get(String.valueOf(orgId));
        Object value = param == null ? null : param.get("multifactoryaccount");
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * The accounting orgs the current user may use for the entity's permission item: the permitted orgs
     * (all when the user has every org) of function "10", none when the item is denied. Reads bos_org
     * (orgfunctions) and the user's permissions through PermissionServiceHelper.
     */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appId, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.hasSpecificPerm(userId, appId, entityId, permItem)) {
            return new ArrayList<>();
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
        if (result.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg(ACCOUNT_ORG);
        }
        return OrgUnitServiceHelper.filterOrgDuty(result.getHasPermOrgs(), ACCOUNT_ORG);
    }

    /** The accounting orgs the current user may view the entity in. Reads bos_org and the user's permissions. */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        return getHasPermAccountOrgIdsByPermItem(entityId, appId, VIEW_PERM);
    }

    /** The permitted accounting orgs for the permission item as combo items (caption the name, value the id), by number. Reads bos_org (id, number, name). */
    public static List<ComboItem> getOrgComboItems(String entityId, String permItem, String appId) {
        List<Long> orgIds = getHasPermAccountOrgIdsByPermItem(entityId, appId, permItem);
        List<ComboItem> items = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "number")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** The accounting orgs the current user may view the entity in, as combo items. Reads bos_org (id, number, name). */
    public static List<ComboItem> getOrgComboItems(String entityId, String appId) {
        return getOrgComboItems(entityId, VIEW_PERM, appId);
    }

    /** The accounting orgs the current user may view the entity in, as combo items. Reads bos_org (id, number, name). */
    public static List<ComboItem> getAccountOrg(String entityId, String appId) {
        return getOrgComboItems(entityId, VIEW_PERM, appId);
    }

    /**
     * The current org when it is an accounting org the user may view the entity in, else every such org.
     * Reads bos_org and the user's permissions.
     */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        List<Long> orgIds = getHasPermAccountOrgIds(entityId, appId);
        long current = RequestContext.get().getOrgId();
        if (orgIds.contains(current)) {
            return new ArrayList<>(Collections.singletonList(current));
        }
        return orgIds;
    }

    /**
     * The org's main cost account among those the app has started (see StartCostHelper), 0 when there is
     * none. Reads sca_startstdcost and cal_bd_costaccount (ismainaccount, number).
     */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, Boolean.FALSE, appId);
        return costAccounts.isEmpty() ? 0L : costAccounts.get(0).getLong("id");
    }

    /** The production orgs (function "04") the accounting org accounts for, itself included when it produces. Reads bos_org (orgfunctions) and bos_org_relation. */
    public static List<Long> getProOrgIdsByCalcOrg(Long orgId) {
        return OrgUnitServiceHelper.getAllToOrg(ACCOUNT_ORG, PRODUCE_ORG, orgId,
                OrgUnitServiceHelper.checkOrgFunction(orgId, PRODUCE_ORG));
    }

    /** The accounting org's enabled, audited cost centres. Reads bos_costcenter (id, accountorg, enable, status, number). */
    public static List<Long> getCostCentersByOrg(Long orgId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", "C");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray(), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Cost-centre-to-production-org mappings of the org and app in effect now (audited). */
    private static QFilter mappingFilter(Long orgId, String appId) {
        Date now = new Date();
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("billstatus", "=", "C");
        filter.and("effectdate", "<=", now);
        filter.and("expdate", ">", now);
        filter.and("appnum", "=", CadEmptyUtils.isEmpty(appId) ? "sca" : appId);
        return filter;
    }

    /**
     * The cost centres mapped to the production orgs for the accounting org and app (empty when none).
     * Reads cad_centermanuorg (org, manuorg, billstatus, effectdate, expdate, appnum, entryentity.costcenter).
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, Collection<Long> manuOrgIds, String appId) {
        Set<Long> ids = new LinkedHashSet<>();
        if (manuOrgIds == null || manuOrgIds.isEmpty()) {
            return ids;
        }
        QFilter filter = mappingFilter(orgId, appId);
        filter.and("manuorg", "in", manuOrgIds);
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter", filter.toArray())) {
            if (row.getLong("costcenter") != 0L) {
                ids.add(row.getLong("costcenter"));
            }
        }
        return ids;
    }

    /**
     * Those of the given cost centres that are mapped to a production org for the accounting org and app.
     * Reads cad_centermanuorg (org, billstatus, effectdate, expdate, appnum, entryentity.costcenter).
     */
    public static Set<Long> getCenterManuOrgByIds(Long orgId, Collection<Long> centerIds, String appNum) {
        Set<Long> ids = new LinkedHashSet<>();
        if (centerIds == null || centerIds.isEmpty()) {
            return ids;
        }
        QFilter filter = mappingFilter(orgId, appNum);
        filter.and("entryentity.costcenter", "in", centerIds);
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter", filter.toArray())) {
            if (centerIds.contains(row.getLong("costcenter"))) {
                ids.add(row.getLong("costcenter"));
            }
        }
        return ids;
    }
}
