// Replacement of the kd.macc.cad module's ResourceAbsorbHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.ResourceAbsorbParam;

/**
 * Resource standard fee prices are rows of cad_resourceprice: costtype, resource, calcbasis ("001" by
 * working hours, "002" by use, else by batch), resourceunit, qty (price per hour), amount (price), element,
 * subelement, costcenter (optional), effectdate, expdate, billstatus, and an entry entryentity of attached
 * elements (attaelement, attasubelement, attaqty, attaamt).
 */
public class ResourceAbsorbHelper {

    private static final String PRICE = "cad_resourceprice";

    /**
     * The cost type the org's resources are priced in: that of its main enabled cost account, as a row with
     * "costType"; null when none has one. The production org does not narrow it. Reads cal_bd_costaccount
     * (calorg, enable, ismainaccount, number, costtype).
     */
    public static DynamicObject getCostTypeByOrg(long orgId, long manuOrgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("enable", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id, costtype costType", filter.toArray(),
                "ismainaccount desc, number asc")) {
            if (row.getLong("costType") != 0L) {
                return row;
            }
        }
        return null;
    }

    /**
     * Fills the parameter for the org and cost account: the org, the account, its current period and that
     * period's begin date, its currency (calculation policy) and the currency's row. Reads cal_sysctrlentity,
     * bd_period (begindate), cal_bd_costaccount (calpolicy.currency) and bd_currency (amtprecision,
     * priceprecision).
     */
    public static void buildCostAndPeriod(long orgId, long costAccountId, ResourceAbsorbParam param) {
        param.setAccountOrg(orgId);
        param.getCostAccountSet().add(costAccountId);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        if (period != null) {
            long periodId = period.getLong("id");
            param.getCostAccountPeriodMap().put(costAccountId, periodId);
            param.getPeriodTimeMap().put(periodId, period.getDate("begindate"));
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (account != null && account.getLong("currency") != 0L) {
            long currencyId = account.getLong("currency");
            param.getCostActCurrMap().put(costAccountId, currencyId);
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id, amtprecision, priceprecision",
                    new QFilter[]{new QFilter("id", "=", currencyId)});
            if (currency != null) {
                param.getCurreyMap().put(currencyId, currency);
            }
        }
    }

    /**
     * The audited resource prices of the cost types for the resources (effective at the date when one is
     * given), loaded whole and keyed by "costtype_resource". Reads cad_resourceprice.
     */
    public static Map<String, List<DynamicObject>> getResourceMap(Set<Long> costTypeIds, Set<Long> resourceIds, Date priceDate) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("costtype", "in", costTypeIds));
        filters.add(new QFilter("resource", "in", resourceIds));
        filters.add(new QFilter("billstatus", "=", "C"));
        for (DynamicObject price : BusinessDataServiceHelper.load(PRICE, "id", filters.toArray(new QFilter[0]), "effectdate desc")) {
            if (priceDate != null && !effectiveAt(price, priceDate)) {
                continue;
            }
            String key = price.getLong("costtype.id") + "_" + price.getLong("resource.id");
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(price);
        }
        return map;
    }

    private static boolean effectiveAt(DynamicObject price, Date date) {
        Date effect = price.getDate("effectdate");
        Date exp = price.getDate("expdate");
        return (effect == null || !effect.after(date)) && (exp == null || exp.after(date));
    }

    /**
     * The cost types' rule plans: cost type id to the id of its cad_calcruleplan row (0 when it has none).
     * Reads cad_calcruleplan (id, costtype).
     */
    public static Map<Long, Long> getRulePlanByCostTypes(Set<Long> costTypeIds) {
        Map<Long, Long> plans = new HashMap<>();
        for (Long costType : costTypeIds) {
            plans.put(costType, 0L);
        }
        for (DynamicObject row : QueryServiceHelper.query("cad_calcruleplan", "id, costtype",
                new QFilter[]{new QFilter("costtype", "in", costTypeIds)})) {
            plans.put(row.getLong("costtype"), row.getLong("id"));
        }
        return plans;
    }

    /**
     * The price of the bill's resource in the cost type: among the prices in effect on the bill's price
     * date (else its book date), one for the bill's cost centre before one for any cost centre; null when
     * none. Reads the bill (resource, pricedate, bookdate, costcenter) and the given prices.
     */
    public static DynamicObject getResourceByPriceRule(long costTypeId, DynamicObject bill,
                                                       Map<String, List<DynamicObject>> resourceMap, ResourceAbsorbParam param) {
        DynamicObject general = null;
        long costCenter = bill.getLong("costcenter.id");
        for (DynamicObject price : candidates(costTypeId, bill, resourceMap)) {
            long priceCenter = price.getLong("costcenter.id");
            if (priceCenter != 0L && priceCenter == costCenter) {
                return price;
            }
            if (priceCenter == 0L && general == null) {
                general = price;
            }
        }
        return general;
    }

    /**
     * The price of the bill's resource for another profit centre: the first price in effect on the bill's
     * price date (else its book date), whatever its cost centre; null when none. Reads the bill (resource,
     * pricedate, bookdate) and the given prices.
     */
    public static DynamicObject getWxResourceByPriceRule(long costTypeId, DynamicObject bill, Map<String, List<DynamicObject>> resourceMap) {
        List<DynamicObject> prices = candidates(costTypeId, bill, resourceMap);
        return prices.isEmpty() ? null : prices.get(0);
    }

    private static List<DynamicObject> candidates(long costTypeId, DynamicObject bill, Map<String, List<DynamicObject>> resourceMap) {
        List<DynamicObject> out = new ArrayList<>();
        if (resourceMap == null) {
            return out;
        }
        List<DynamicObject> prices = resourceMap.get(costTypeId + "_" + bill.getLong("resource.id"));
        if (prices == null) {
            return out;
        }
        Date date = bill.getDate("pricedate");
        if (date == null) {
            date = bill.getDate("bookdate");
        }
        for (DynamicObject price : prices) {
            if (date == null || effectiveAt(price, date)) {
                out.add(price);
            }
        }
        return out;
    }
}
