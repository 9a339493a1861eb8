// Replacement of the kd.macc.cad module's MfgfeeBillImportHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Values;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Manufacturing fee collection by system import. An audited import scheme (sca_mfgfeeimpsch: org,
 * costaccount, manuorg, appnum, billstatus, billno, srcbill (the source entity, e.g. gl_voucher),
 * accountviews (multi-select of accounts, rows with fbasedataid), entry entryentity whose first row maps the
 * fields: bizdate (the source head's date field), amount (comma-separated amount fields of the source
 * entry rows), costcenter and expenseitem (fixed values; empty means taken from the source row)) says which
 * source bills are brought in. Source bills are the audited rows (billstatus C) of the scheme's source
 * entity of the org whose date field falls in the period; their entry rows (the entry holding the amount
 * fields: account, costcenter, expenseitem and the amount fields) become the rows of one manufacturing fee
 * bill per source bill (cad_mfgfeebill: billno, org, costaccount, period, manuorg, appnum, billstatus C,
 * impsch, srcbill, srcbillid, srcbillno, bizdate; entry entryentity: costcenter, expenseitem, account,
 * amount, srcbillentryid). A source row already brought in for the cost account is skipped.
 */
public class MfgfeeBillImportHelper {

    private static final String TARGET = "cad_mfgfeebill";

    /** Expense item id to its master id, for the given items. Reads er_expenseitemedit (id, masterid). */
    public static Map<Long, Long> expenseitemIdToMasterId(Collection<Long> expenseItemIds) {
        Map<Long, Long> map = new HashMap<>();
        if (expenseItemIds == null || expenseItemIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query("er_expenseitemedit", "id, masterid",
                new QFilter[]{new QFilter("id", "in", expenseItemIds)})) {
            if (row.getLong("masterid") != 0L) {
                map.put(row.getLong("id"), row.getLong("masterid"));
            }
        }
        return map;
    }

    /**
     * Imports the org's manufacturing fees of each cost account's period (paramMap: "appnum", and per cost
     * account id its current period id, else the account's current period) by the audited import schemes,
     * for rows whose cost centre is in {@code costCenterIds} (when given); the result counts the bills made.
     * Reads sca_mfgfeeimpsch, the schemes' source entities, bd_period and cad_mfgfeebill; writes cad_mfgfeebill.
     */
    public static ExecuteResult importMfgFeeBillBySys(Long orgId, Set<Long> costAccountIds, List<Object> costCenterIds,
                                                      Map<String, Object> paramMap, String progressId) {
        String appNum = paramMap == null || CadEmptyUtils.isEmpty(paramMap.get("appnum")) ? "sca" : String.valueOf(paramMap.get("appnum"));
        Set<Long> centers = null;
        if (costCenterIds != null) {
            centers = new HashSet<>();
            for (Object id : costCenterIds) {
                centers.add(Values.toLong(id));
            }
        }
        int made = 0;
        for (Long costAccountId : costAccountIds) {
            Object periodId = paramMap == null ? null : paramMap.get(String.valueOf(costAccountId));
            if (CadEmptyUtils.isEmpty(periodId)) {
                DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
                periodId = period == null ? null : period.getPkValue();
            }
            Date[] dates = CadEmptyUtils.isEmpty(periodId) ? null : PeriodHelper.getPeriodStartAndEndTime(Values.toLong(periodId));
            if (dates == null) {
                continue;
            }
            Set<Object> imported = importedRows(orgId, costAccountId);
            QFilter schemeFilter = new QFilter("org", "=", orgId);
            schemeFilter.and("costaccount", "=", costAccountId);
            schemeFilter.and("appnum", "=", appNum);
            schemeFilter.and("billstatus", "=", "C");
            List<DynamicObject> bills = new ArrayList<>();
            for (DynamicObject scheme : BusinessDataServiceHelper.load("sca_mfgfeeimpsch", "id", schemeFilter.toArray(), "billno")) {
                bills.addAll(importByScheme(scheme, orgId, costAccountId, Values.toLong(periodId), appNum, dates, centers, imported));
            }
            if (!bills.isEmpty()) {
                SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
                made += bills.size();
            }
        }
        ExecuteResult result = new ExecuteResult();
        result.setSuccessQty(made);
        return result;
    }

    /** The source entry ids already brought into the org's manufacturing fee bills of the cost account. */
    private static Set<Object> importedRows(Long orgId, Long costAccountId) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(TARGET, "entryentity.srcbillentryid srcbillentryid",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId)})) {
            if (row.get("srcbillentryid") != null) {
                ids.add(Values.key(row.get("srcbillentryid")));
            }
        }
        return ids;
    }

    private static List<DynamicObject> importByScheme(DynamicObject scheme, Long orgId, Long costAccountId, long periodId,
                                                      String appNum, Date[] dates, Set<Long> centers, Set<Object> imported) {
        List<DynamicObject> bills = new ArrayList<>();
        String srcEntity = scheme.getString("srcbill");
        DynamicObjectCollection rules = scheme.getDynamicObjectCollection("entryentity");
        if (CadEmptyUtils.isEmpty(srcEntity) || rules.isEmpty()) {
            return bills;
        }
        DynamicObject rule = rules.get(0);
        String dateField = CadEmptyUtils.isEmpty(rule.getString("bizdate")) ? "bizdate" : rule.getString("bizdate");
        List<String> amountFields = new ArrayList<>();
        for (String f : rule.getString("amount").split(",")) {
            if (!f.trim().isEmpty()) {
                amountFields.add(f.trim());
            }
        }
        if (amountFields.isEmpty()) {
            return bills;
        }
        long fixedCenter = refId(rule, "costcenter");
        long fixedExpense = refId(rule, "expenseitem");
        Set<Long> accounts = new HashSet<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("accountviews")) {
            accounts.add(refId(row, "fbasedataid"));
        }
        QFilter srcFilter = new QFilter("org", "=", orgId);
        srcFilter.and("billstatus", "=", "C");
        for (DynamicObject src : BusinessDataServiceHelper.load(srcEntity, "id", srcFilter.toArray(), "billno")) {
            Date date = src.getDate(dateField);
            if (date == null || date.before(dates[0]) || date.after(dates[1])) {
                continue;
            }
            DynamicObject bill = null;
            for (DynamicObject row : amountRows(src, amountFields.get(0))) {
                if (imported.contains(Values.key(row.getPkValue()))) {
                    continue;
                }
                long account = refId(row, "account");
                if (!accounts.isEmpty() && !accounts.contains(account)) {
                    continue;
                }
                long center = fixedCenter != 0L ? fixedCenter : refId(row, "costcenter");
                if (centers != null && !centers.contains(center)) {
                    continue;
                }
                BigDecimal amount = BigDecimal.ZERO;
                for (String field : amountFields) {
                    amount = amount.add(row.getBigDecimal(field));
                }
                if (amount.signum() == 0) {
                    continue;
                }
                if (bill == null) {
                    bill = BusinessDataServiceHelper.newDynamicObject(TARGET);
                    bill.set("billno", src.getString("billno") + "-" + scheme.getString("billno"));
                    bill.set("org", orgId);
                    bill.set("costaccount", costAccountId);
                    bill.set("period", periodId);
                    bill.set("manuorg", orNull(refId(scheme, "manuorg")));
                    bill.set("appnum", appNum);
                    bill.set("billstatus", "C");
                    bill.set("impsch", scheme.getPkValue());
                    bill.set("srcbill", srcEntity);
                    bill.set("srcbillid", src.getPkValue());
                    bill.set("srcbillno", src.getString("billno"));
                    bill.set("bizdate", DateUtils.getDayStartTime(date));
                    bills.add(bill);
                }
                DynamicObject target = bill.getDynamicObjectCollection("entryentity").addNew();
                target.set("costcenter", orNull(center));
                target.set("expenseitem", orNull(fixedExpense != 0L ? fixedExpense : refId(row, "expenseitem")));
                target.set("account", orNull(account));
                target.set("amount", amount);
                target.set("srcbillentryid", row.getPkValue());
                imported.add(Values.key(row.getPkValue()));
            }
        }
        return bills;
    }

    /** The source bill's entry rows that carry the amount field (its first entry that has it). */
    private static List<DynamicObject> amountRows(DynamicObject src, String amountField) {
        Map<String, Object> values = new LinkedHashMap<>(src.values());
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                if (!rows.isEmpty() && rows.get(0).values().containsKey(amountField)) {
                    return rows;
                }
            }
        }
        return new ArrayList<>();
    }

    /** The id a reference holds, whether loaded as an object or set as a bare id; 0 when empty. */
    private static long refId(DynamicObject obj, String key) {
        Object v = obj.get(key);
        return v instanceof DynamicObject ? Values.toLong(((DynamicObject) v).getPkValue()) : Values.toLong(v);
    }

    private static Long orNull(long id) {
        return id == 0L ? null : id;
    }
}
