// Replacement of the kd.macc.cad module's import plumbing: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Store;
import kd.bos.standin.Values;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/** What the import services share: the cost account's current period, references, rows already brought in. */
final class ImportSupport {

    private ImportSupport() {
    }

    /** The cost account's current period (bd_period, through cal_sysctrlentity), or null. */
    static DynamicObject currentPeriod(Long costAccountId) {
        return costAccountId == null ? null : PeriodHelper.getCurrentPeriod(costAccountId);
    }

    /** Whether the date falls within the period's begindate..enddate. */
    static boolean inPeriod(Date date, DynamicObject period) {
        if (date == null || period == null) {
            return false;
        }
        Date begin = period.getDate("begindate");
        Date end = period.getDate("enddate");
        return (begin == null || !date.before(begin)) && (end == null || !date.after(end));
    }

    /** The live row that a reference field points at (null for no id). */
    static DynamicObject ref(String entity, Object id) {
        if (id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        if (id == null || Values.toLong(id) == 0L) {
            return null;
        }
        return Store.row(entity, Values.toLong(id));
    }

    /** The source entry ids already brought into the target entity's entry for the org (and cost account). */
    static Set<Long> importedEntries(String target, Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (costAccountId != null) {
            filter.and("costaccount", "=", costAccountId);
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(target, "entryentity.srcbillentryid srcbillentryid", filter.toArray())) {
            if (row.getLong("srcbillentryid") != 0L) {
                ids.add(row.getLong("srcbillentryid"));
            }
        }
        return ids;
    }

    /** The source rows' filter: the org, and the cost centres and production orgs when they are given. */
    static QFilter[] sourceFilters(Long orgId, List<Long> costCenters, List<Long> manuOrgs) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (costCenters != null && !costCenters.isEmpty()) {
            filters.add(new QFilter("costcenter", "in", costCenters));
        }
        if (manuOrgs != null && !manuOrgs.isEmpty()) {
            filters.add(new QFilter("manuorg", "in", manuOrgs));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Copies the source's entryentity rows (benefcostcenter, costobject, entryqty, and the cost object's material) into
     * the bill's, and answers their quantity.
     */
    static BigDecimal copyBenefRows(DynamicObject src, DynamicObject bill) {
        BigDecimal qty = BigDecimal.ZERO;
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject srcRow : src.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = rows.addNew();
            row.set("benefcostcenter", srcRow.get("benefcostcenter"));
            row.set("costobject", srcRow.get("costobject"));
            DynamicObject costObject = srcRow.getDynamicObject("costobject");
            row.set("material", costObject == null ? null : costObject.get("material"));
            row.set("entryqty", srcRow.getBigDecimal("entryqty"));
            qty = qty.add(srcRow.getBigDecimal("entryqty"));
        }
        return qty;
    }

    /**
     * Stamps the bill's collconfig: the first collection scheme of CommonCollConfigService.getCollConfigs for its org,
     * cost account, entity and app, and the calculation dimension of its cost centre's cost object rule (none when no
     * scheme fits). Reads cad_costobjectrule and cad_collconfig.
     */
    static void stampCollConfig(DynamicObject bill, String entity, String appNum) {
        long org = id(bill, "org");
        long costAccount = id(bill, "costaccount");
        List<Long> costCenter = List.of(id(bill, "costcenter"));
        Set<Long> dimensions = CostObjectHelper.getCalDimensionIds(org, costCenter,
                CostObjectHelper.getCostObjectRulesMap(org, costAccount, costCenter, appNum));
        List<DynamicObject> configs = CommonCollConfigService.getCollConfigs(org, costAccount, dimensions, entity, appNum);
        bill.set("collconfig", configs.isEmpty() ? null : configs.get(0));
    }

    private static long id(DynamicObject bill, String key) {
        Object v = bill.get(key);
        return Values.toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    /** Whether an id list given as a scope lets the id through: no list (null or empty) lets all through. */
    static boolean inScope(Collection<Long> scope, long id) {
        return scope == null || scope.isEmpty() || scope.contains(id);
    }

    /** The response of an import: type, msg, successQty and changed ("1" when rows were made). */
    static Map<String, String> response(int made, String text) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("type", "success");
        info.put("msg", String.format(text, made));
        info.put("successQty", String.valueOf(made));
        info.put("changed", made > 0 ? "1" : "0");
        return info;
    }
}
