// Replacement of the kd.macc.cad module's ImportServiceHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/** What the cost bills' imports need: the user's production orgs, cost centres, collection schemes and material costs. */
public class ImportServiceHelper {

    private static final String VIEW_PERM = "47150e89000000ac";

    /** {@link #getUserHasPermProOrgsByAccOrg(Long, String, String, String)} for viewing, in the standard-cost app. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityId) {
        return getUserHasPermProOrgsByAccOrg(accountOrgId, entityId, VIEW_PERM, "sca");
    }

    /** {@link #getUserHasPermProOrgsByAccOrg(Long, String, String, String)} for viewing. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityId, String appId) {
        return getUserHasPermProOrgsByAccOrg(accountOrgId, entityId, VIEW_PERM, appId);
    }

    /**
     * The production orgs (function "04") the accounting org accounts for (itself too when it produces) that the
     * current user may use for the entity's permission item; none when the item is denied. Reads bos_org
     * (orgfunctions), bos_org_relation and the user's permissions.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entityId, String permItem, String appId) {
        List<Long> result = new ArrayList<>();
        if (accountOrgId == null || accountOrgId == 0L) {
            return result;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.hasSpecificPerm(userId, appId, entityId, permItem)) {
            return result;
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
        for (Long org : OrgUnitServiceHelper.getAllToOrg("10", "04", accountOrgId,
                OrgUnitServiceHelper.checkOrgFunction(accountOrgId, "04"))) {
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(org)) {
                result.add(org);
            }
        }
        return result;
    }

    /** The user's production orgs of the accounting org as combo items (caption the name, value the id). Reads bos_org (id, name). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accountOrgId, String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        List<Long> orgs = getUserHasPermProOrgsByAccOrg(accountOrgId, entityId, appId);
        if (orgs.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name",
                new QFilter[]{new QFilter("id", "in", orgs)}, "number")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /**
     * Of the given cost centres, those of the accounting orgs that the user may work in (the stand-in has no
     * further data rules). Reads bos_costcenter (id, accountorg) and the user's orgs.
     */
    public static List<Long> getCostCenterByDataRule(long userId, List<Long> orgIds, Set<Long> costCenterIds, String entityId, String appId) {
        List<Long> result = new ArrayList<>();
        if (costCenterIds == null || costCenterIds.isEmpty() || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, VIEW_PERM);
        List<Long> orgs = new ArrayList<>();
        for (Long org : orgIds) {
            if (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(org)) {
                orgs.add(org);
            }
        }
        if (orgs.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{
                new QFilter("id", "in", new ArrayList<>(costCenterIds)), new QFilter("accountorg", "in", orgs)})) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /** Whether collection schemes are in use: background parameter "isStartCollConfigScheme" is "1" or "true" (off when unset). Reads cad_bgparam. */
    public static boolean isStartCollConfigScheme() {
        String value = CadBgParamUtils.getCadBgParamForString("isStartCollConfigScheme", "0");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** The collection schemes of the org and cost account for the entity and these calculation dimensions (see CommonCollConfigService). */
    public static List<DynamicObject> getCollConfigs(long orgId, long costAccountId, Set<Long> calDimensionIds, String entityId, String appId) {
        return CommonCollConfigService.getCollConfigs(orgId, costAccountId, calDimensionIds, entityId, appId);
    }

    /**
     * Opens the collection schemes that made the selected bills: the bills' collconfig (&lt;entity&gt; id,
     * collconfig), one opened as a bill, several as the list of cad_collconfig; a tip when none has one.
     */
    public static void seachConfig(Object[] pks, String entityId, IFormView view) {
        Set<Object> configs = new LinkedHashSet<>();
        if (pks != null && pks.length > 0) {
            for (DynamicObject row : QueryServiceHelper.query(entityId, "collconfig",
                    new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(pks))})) {
                if (row.getLong("collconfig") != 0L) {
                    configs.add(row.getLong("collconfig"));
                }
            }
        }
        if (configs.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据不是由归集方案生成的。", "ImportServiceHelper_0", "macc-cad-common"));
            return;
        }
        SrcBillShowerUtils.showSearchUpBillOrList(view, "cad_collconfig", new ArrayList<>(configs), null);
    }

    /**
     * The material cost information in effect for each request (keys uniqueID, material, assist, date): the
     * cad_matcostinfo rows of the cost account's cost type (cal_bd_costaccount costtype) for the material and
     * auxiliary property (any when 0) with effectdate &lt;= date &lt; expdate, newest first, as maps with
     * matcostinfoid, material, auxpty, effectdate, expdate, keyed by uniqueID. The bill type passed is not needed.
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, long orgId,
                                                                  long costAccountId, String billType) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        Long costType = CostTypeHelper.getCostTypeByOrgAndCostAccount(orgId, costAccountId, false);
        if (costType == null || params == null) {
            return result;
        }
        for (Map<String, Object> param : params) {
            Object material = param.get("material");
            Object auxpty = param.get("assist");
            Date date = param.get("date") instanceof Date ? (Date) param.get("date") : new Date();
            QFilter filter = new QFilter("costtype", "=", costType).and("material", "=", material)
                    .and("effectdate", "<=", date).and("expdate", ">", date);
            if (auxpty instanceof Number && ((Number) auxpty).longValue() != 0L) {
                filter.and("auxpty", "=", auxpty);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "id, material, auxpty, effectdate, expdate",
                    new QFilter[]{filter}, "effectdate desc")) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("matcostinfoid", row.getLong("id"));
                info.put("material", row.getLong("material"));
                info.put("auxpty", row.getLong("auxpty"));
                info.put("effectdate", row.getDate("effectdate"));
                info.put("expdate", row.getDate("expdate"));
                rows.add(info);
            }
            if (!rows.isEmpty()) {
                result.put(String.valueOf(param.get("uniqueID")), rows);
            }
        }
        return result;
    }
}
