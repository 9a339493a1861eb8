// Replacement of the kd.macc.cad module's GroupCostHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

/**
 * Group costing. A group cost account has a setting cad_grpcostsetting: costaccount (the group book), org (the
 * org that owns it), grpcostmode ("group" group-level book, "crop" book across legal entities), grpcostscen
 * ("eliminPrice" when internal markups are eliminated), accountbook, and entryentity rows org (a member
 * accounting org) and costaccount (that member's own legal-entity cost account). An account without a setting
 * is a common cost account.
 */
public class GroupCostHelper {

    private static final String SETTING = "cad_grpcostsetting";

    /** Whether the cost account is a group-level group cost account: cad_grpcostsetting (costaccount, grpcostmode "group"). */
    public static boolean isGroupCostAccount(Long costAccountId) {
        return hasSetting(costAccountId, new QFilter("grpcostmode", "=", "group"));
    }

    /** Whether the cost account is a cross-legal-entity group cost account: cad_grpcostsetting (costaccount, grpcostmode "crop"). */
    public static boolean isCropGroupCostAccount(Long costAccountId) {
        return hasSetting(costAccountId, new QFilter("grpcostmode", "=", "crop"));
    }

    /** Whether the cost account's group costing eliminates internal markups: cad_grpcostsetting (costaccount, grpcostscen "eliminPrice"). */
    public static boolean isEliminPrice(Long costAccountId) {
        return hasSetting(costAccountId, new QFilter("grpcostscen", "=", "eliminPrice"));
    }

    /** Whether the cost account has no group cost setting (cad_grpcostsetting costaccount). */
    public static boolean isCommonCostAccount(Long costAccountId) {
        return !hasSetting(costAccountId, null);
    }

    /**
     * The org and the orgs it is in a group with: the owner (org) and members (entryentity.org) of every
     * cad_grpcostsetting the org owns or is a member of; the org comes first.
     */
    public static List<Long> getGroupCropOrgIds(Long orgId) {
        Set<Long> orgs = new LinkedHashSet<>();
        orgs.add(orgId);
        QFilter filter = new QFilter("org", "=", orgId).or("entryentity.org", "=", orgId);
        for (DynamicObject setting : BusinessDataServiceHelper.load(SETTING, "id", new QFilter[]{filter})) {
            addOrgs(setting, orgs);
        }
        return new ArrayList<>(orgs);
    }

    /**
     * The orgs of the cost account's group: the owner and members of its cad_grpcostsetting (the org first when it
     * is one of them); just the org when the account has no setting.
     */
    public static List<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
        Set<Long> orgs = new LinkedHashSet<>();
        DynamicObject[] settings = settings(costAccountId);
        Set<Long> group = new LinkedHashSet<>();
        for (DynamicObject setting : settings) {
            addOrgs(setting, group);
        }
        if (settings.length == 0 || group.contains(orgId)) {
            orgs.add(orgId);
        }
        orgs.addAll(group);
        orgs.remove(0L);
        orgs.remove(null);
        return new ArrayList<>(orgs);
    }

    /**
     * The cost accounts the org works in: its own enabled ones (cal_bd_costaccount calorg, enable) and the group
     * cost accounts whose setting has it as owner or member (cad_grpcostsetting).
     */
    public static List<Long> getCostAccounts(Long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter[]{new QFilter("calorg", "=", orgId).and("enable", "=", Boolean.TRUE)}, "number")) {
            ids.add(row.getLong("id"));
        }
        QFilter filter = new QFilter("org", "=", orgId).or("entryentity.org", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query(SETTING, "costaccount", new QFilter[]{filter})) {
            if (row.getLong("costaccount") != 0L) {
                ids.add(row.getLong("costaccount"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** Filter on bos_costcenter for the cost centres of the cost account's group orgs (accountorg in getGroupCropOrgIds). */
    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entityId) {
        return new QFilter("accountorg", "in", getGroupCropOrgIds(orgId, costAccountId));
    }

    /** Filter on the entity's org and costaccount for the group: org in the group's orgs, costaccount this one or empty. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        return getGroupCropOrgCostaccountQFilter(orgId, costAccountId, entity, true);
    }

    /** Filter on the entity's org and costaccount for the group: org in the group's orgs, costaccount this one (or empty when asked). */
    public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity, boolean withEmptyAccount) {
        QFilter account = new QFilter("costaccount", "=", costAccountId);
        if (withEmptyAccount) {
            account.or(new QFilter("costaccount", "=", 0L));
        }
        return new QFilter("org", "in", getGroupCropOrgIds(orgId, costAccountId)).and(account);
    }

    /** Filter on cal_bd_costaccount for the org's cost accounts that are in no group (no cad_grpcostsetting). */
    public static QFilter getUnGroupAccountFilter(Long orgId) {
        List<Long> grouped = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(SETTING, "costaccount", null)) {
            grouped.add(row.getLong("costaccount"));
        }
        return new QFilter("calorg", "=", orgId).and("id", "not in", grouped);
    }

    /** Filter "orgField in the group's orgs and accountField = the cost account" (orgField = the org for a common account). Reads cad_grpcostsetting. */
    public static QFilter getOrgCostAccountFilter(String orgField, long orgId, String accountField, long costAccountId) {
        QFilter org = isCommonCostAccount(costAccountId) ? new QFilter(orgField, "=", orgId)
                : new QFilter(orgField, "in", getGroupCropOrgIds(orgId, costAccountId));
        return org.and(accountField, "=", costAccountId);
    }

    /** Replaces the list's filters on the org and cost account fields by {@link #getOrgCostAccountFilter}. Reads cad_grpcostsetting. */
    public static void resetOrgCostAccountFilter(List<QFilter> filters, String orgField, long orgId, String accountField, long costAccountId) {
        filters.removeIf(f -> f != null && (isOn(f, orgField) || isOn(f, accountField)));
        filters.add(getOrgCostAccountFilter(orgField, orgId, accountField, costAccountId));
    }

    /** {@link #importCropDataForNew}, for callers that need no answer. */
    public static Map<String, String> importCropData(Long orgId, Long costAccountId, Long costCenterId, Long periodId,
                                                     Set<Long> manuOrgIds, String entity) {
        return importCropDataForNew(orgId, costAccountId, costCenterId, periodId, manuOrgIds, entity);
    }

    /**
     * Copies the org's bills of the entity from its legal-entity cost account into the group cost account ("quote
     * the legal entity's data"): the source account is the costaccount of the org's row in the group account's
     * cad_grpcostsetting entry; bills of the org in that account (and of the cost centre, period and production
     * orgs when given) replace the org's bills in the group account of the same scope. Answers "count" (the number
     * copied, "" for none) and "tip" (why nothing could be done, else ""). Reads and writes &lt;entity&gt; (org,
     * costaccount, costcenter, period, manuorg).
     */
    public static Map<String, String> importCropDataForNew(Long orgId, Long costAccountId, Long costCenterId, Long periodId,
                                                           Set<Long> manuOrgIds, String entity) {
        Map<String, String> result = new HashMap<>();
        result.put("count", "");
        result.put("tip", "");
        Long sourceAccount = null;
        for (DynamicObject setting : settings(costAccountId)) {
            for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("org.id") == (orgId == null ? 0L : orgId) && row.getLong("costaccount.id") != 0L) {
                    sourceAccount = row.getLong("costaccount.id");
                }
            }
        }
        if (sourceAccount == null) {
            result.put("tip", ResManager.loadKDString("当前核算组织在该成本账簿的集团成本设置中没有法人核算账簿。",
                    "GroupCostHelper_0", "macc-cad-common"));
            return result;
        }
        QFilter scope = new QFilter("org", "=", orgId);
        if (costCenterId != null && costCenterId != 0L) {
            scope.and("costcenter", "=", costCenterId);
        }
        if (periodId != null && periodId != 0L) {
            scope.and("period", "=", periodId);
        }
        if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
            scope.and("manuorg", "in", new ArrayList<>(manuOrgIds));
        }
        DeleteServiceHelper.delete(entity, new QFilter[]{scope.copy().and("costaccount", "=", costAccountId)});
        DynamicObject groupAccount = Store.row("cal_bd_costaccount", costAccountId);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{scope.copy().and("costaccount", "=", sourceAccount)})) {
            DynamicObject copy = Store.copy(bill);
            clearIds(copy);
            copy.set("costaccount", groupAccount);
            copies.add(copy);
        }
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
            result.put("count", String.valueOf(copies.size()));
        }
        return result;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        obj.getDataEntityState().setFromDatabase(false);
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }

    private static boolean isOn(QFilter f, String field) {
        String p = f.getProperty();
        return p.equals(field) || p.startsWith(field + ".");
    }

    private static void addOrgs(DynamicObject setting, Set<Long> orgs) {
        if (setting.getLong("org.id") != 0L) {
            orgs.add(setting.getLong("org.id"));
        }
        for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("org.id") != 0L) {
                orgs.add(row.getLong("org.id"));
            }
        }
    }

    private static DynamicObject[] settings(Long costAccountId) {
        return BusinessDataServiceHelper.load(SETTING, "id", new QFilter[]{new QFilter("costaccount", "=", costAccountId)});
    }

    private static boolean hasSetting(Long costAccountId, QFilter condition) {
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        if (condition != null) {
            filter.and(condition);
        }
        return QueryServiceHelper.exists(SETTING, new QFilter[]{filter});
    }
}
