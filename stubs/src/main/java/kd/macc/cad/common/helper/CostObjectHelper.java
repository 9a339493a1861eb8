// Replacement of the kd.macc.cad module's CostObjectHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cost object rules and what they say: cad_costobjectrule (org, costaccount (empty = every account), appnum,
 * status "C", enable, caldimension = the calculation dimension of the cost objects it makes, entryentity.costcenter
 * = the cost centres it is for; no rows = every cost centre of the org).
 */
public class CostObjectHelper {

    /** {@link #getCostObjectRulesMap(Long, Long, Collection, String)} for the standard-cost app. */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, Long costAccountId, Collection<Long> costCenterIds) {
        return getCostObjectRulesMap(orgId, costAccountId, costCenterIds, "sca");
    }

    /**
     * Cost centre id (as text) to the rule that applies to it, for each of the given cost centres that a rule
     * covers: an audited, enabled cad_costobjectrule of the org and app whose costaccount is this one or empty;
     * a rule naming the cost centre wins over one for every cost centre.
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, Long costAccountId, Collection<Long> costCenterIds, String appId) {
        QFilter filter = new QFilter("org", "=", orgId).and("status", "=", "C").and("enable", "=", Boolean.TRUE)
                .and(new QFilter("costaccount", "=", costAccountId).or(new QFilter("costaccount", "is null")));
        if (appId != null && !appId.isEmpty()) {
            filter.and("appnum", "=", appId);
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load("cad_costobjectrule", "id", new QFilter[]{filter}, "number");
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        if (costCenterIds == null) {
            return result;
        }
        for (Long costCenterId : costCenterIds) {
            if (costCenterId == null) {
                continue;
            }
            DynamicObject general = null;
            DynamicObject named = null;
            for (DynamicObject rule : rules) {
                if (rule.getDynamicObjectCollection("entryentity").isEmpty()) {
                    general = general == null ? rule : general;
                    continue;
                }
                for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                    if (row.getLong("costcenter.id") == costCenterId) {
                        named = named == null ? rule : named;
                    }
                }
            }
            DynamicObject rule = named != null ? named : general;
            if (rule != null) {
                result.put(String.valueOf(costCenterId), rule);
            }
        }
        return result;
    }

    /** The calculation dimensions (cad_costobjectrule caldimension) of the rules that apply to the given cost centres. */
    public static Set<Long> getCalDimensionIds(long orgId, Collection<Long> costCenterIds, Map<String, DynamicObject> rules) {
        Set<Long> ids = new LinkedHashSet<>();
        if (costCenterIds == null || rules == null) {
            return ids;
        }
        for (Object costCenterId : costCenterIds) {
            DynamicObject rule = rules.get(String.valueOf(costCenterId));
            if (rule != null && rule.getLong("caldimension.id") != 0L) {
                ids.add(rule.getLong("caldimension.id"));
            }
        }
        return ids;
    }

    /**
     * Of the given materials, those whose auxiliary properties affect cost (see
     * {@link BomRouterHelper#isEnableAuxprop}). The org, cost account and flag do not narrow it in the stand-in.
     * Reads bd_material (isuseauxpty, auxptyentry.isaffectprice).
     */
    public static Set<Long> getHasAuxptyDimMat(long orgId, long costAccountId, Set<Long> materialIds, boolean fromCache) {
        Set<Long> result = new LinkedHashSet<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "id",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(materialIds))})) {
            if (BomRouterHelper.isEnableAuxprop(material)) {
                result.add(material.getLong("id"));
            }
        }
        return result;
    }

    /** The material (bd_material) with this id, or null. */
    public static DynamicObject getMaterialById(long materialId) {
        return BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
    }
}
