// Replacement of the kd.macc.cad module's MatAllocHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Values;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Material allocation. A material allocation bill (sca_matalloc, or aca_matalloc for the other apps) is
 * one row of an audited material use collection (sca_matusecollect / aca_matusecollect: head billno, org,
 * costaccount, costcenter, manuorg, bookdate, billstatus; entry entryentity with material, auxpty, qty,
 * amount, costobject): head billno, org, costaccount, period, manuorg, costcenter, material, auxpty, qty,
 * amount, matcollect (the use entry id), matcollectbillno, appnum, billstatus, alloctype ("1" by standard,
 * "2" used directly by a cost object), costobject, allocstatus ("A" not allocated, "B" allocated, "C"
 * confirmed), matallocstd, costdriver, and entry entryentity (costobejctentry, material of the cost object, qty,
 * rate, amount).
 * <p>
 * A bill is allocated by the audited consumption standard of its org, cost account and app
 * (sca_matallocstd: org, costaccount, manuorg, appnum, billstatus, materialgroupstandard; entry allocentry
 * with costcenter, bmaterial, materialgroup, costdriver): the row for its cost centre and material (else
 * its material group, else any material) gives the cost driver, and the driver's values per cost object
 * (effective sca_diycostdriver bills, effectstatus "E", of the org, cost account, driver and cost centre: entry
 * entryentity with costobject, entryqty) share the quantity and amount out.
 */
public class MatAllocHelper {

    static final String[] ALLOC_ENTITIES = {"sca_matalloc", "aca_matalloc"};
    private static final String NOT_ALLOCATED = "A";
    private static final String ALLOCATED = "B";
    private static final int AMOUNT_SCALE = 2;
    private static final int QTY_SCALE = 6;

    /**
     * Allocates the given material allocation bills that are not confirmed and not used directly by a cost
     * object; returns "successQty" (bills allocated) and, for the others, "false" with the reasons.
     * Reads and writes sca_matalloc / aca_matalloc; reads sca_matallocstd, bd_materialgroupdetail and
     * sca_diycostdriver.
     */
    static Map<String, String> doAlloc(Set<Long> ids) {
        int allocated = 0;
        List<String> errors = new ArrayList<>();
        for (String entity : ALLOC_ENTITIES) {
            if (ids == null || ids.isEmpty()) {
                break;
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[]{new QFilter("id", "in", ids)});
            List<DynamicObject> changed = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(bill.getString("allocstatus"))
                        || refId(bill, "costobject") != 0L || "2".equals(bill.getString("alloctype"))) {
                    continue;
                }
                String error = allocate(bill);
                if (error == null) {
                    allocated++;
                } else {
                    errors.add(bill.getString("billno") + "：" + error);
                }
                changed.add(bill);
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("successQty", String.valueOf(allocated));
        result.put("success", String.format(ResManager.loadKDString("分配成功%s条。", "MatAllocHelper_0", "macc-cad-common"), allocated));
        if (!errors.isEmpty()) {
            result.put("false", String.join("\n", errors));
        }
        return result;
    }

    /** Allocates one bill in place; returns null when done, else why not (the bill is then left not allocated). */
    private static String allocate(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        rows.clear();
        bill.set("allocstatus", NOT_ALLOCATED);
        Object[] std = findStandard(bill);
        if (std == null) {
            return ResManager.loadKDString("未找到适用的材料耗用分配标准。", "MatAllocHelper_1", "macc-cad-common");
        }
        long driverId = (Long) std[1];
        bill.set("matallocstd", std[0]);
        bill.set("costdriver", driverId);
        Map<Long, BigDecimal> weights = driverValues(bill, driverId);
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal w : weights.values()) {
            total = total.add(w);
        }
        if (total.signum() == 0) {
            return ResManager.loadKDString("成本中心没有该成本动因的成本对象动因值。", "MatAllocHelper_2", "macc-cad-common");
        }
        BigDecimal qty = bill.getBigDecimal("qty");
        BigDecimal amount = bill.getBigDecimal("amount");
        BigDecimal qtyLeft = qty;
        BigDecimal amountLeft = amount;
        int i = 0;
        for (Map.Entry<Long, BigDecimal> w : weights.entrySet()) {
            i++;
            BigDecimal rowQty;
            BigDecimal rowAmount;
            if (i == weights.size()) {
                rowQty = qtyLeft;
                rowAmount = amountLeft;
            } else {
                rowQty = qty.multiply(w.getValue()).divide(total, QTY_SCALE, RoundingMode.HALF_UP);
                rowAmount = amount.multiply(w.getValue()).divide(total, AMOUNT_SCALE, RoundingMode.HALF_UP);
                qtyLeft = qtyLeft.subtract(rowQty);
                amountLeft = amountLeft.subtract(rowAmount);
            }
            DynamicObject costObject = BusinessDataServiceHelper.loadSingle(w.getKey(), "cad_costobject");
            DynamicObject row = rows.addNew();
            row.set("costobejctentry", costObject);
            row.set("material", costObject == null ? null : costObject.get("material"));
            row.set("qty", rowQty);
            row.set("rate", w.getValue().divide(total, 10, RoundingMode.HALF_UP));
            row.set("amount", rowAmount);
        }
        bill.set("allocstatus", ALLOCATED);
        return null;
    }

    /**
     * {standard bill id, cost driver id} of the consumption standard row that fits the bill: its cost
     * centre (or none) and its material, else its material group, else no material; null when none.
     */
    private static Object[] findStandard(DynamicObject bill) {
        QFilter filter = new QFilter("org", "=", refId(bill, "org"));
        filter.and("costaccount", "=", refId(bill, "costaccount"));
        filter.and("billstatus", "=", "C");
        if (!CadEmptyUtils.isEmpty(bill.getString("appnum"))) {
            filter.and("appnum", "=", bill.getString("appnum"));
        }
        long stdId = refId(bill, "matallocstd");
        if (stdId != 0L) {
            filter.and("id", "=", stdId);
        }
        long costCenter = refId(bill, "costcenter");
        long material = refId(bill, "material");
        long manuOrg = refId(bill, "manuorg");
        Object[] best = null;
        int bestRank = 0;
        for (DynamicObject std : BusinessDataServiceHelper.load("sca_matallocstd", "id", filter.toArray(), "billno")) {
            long stdManuOrg = refId(std, "manuorg");
            if (stdManuOrg != 0L && stdManuOrg != manuOrg) {
                continue;
            }
            Set<Long> groups = null;
            for (DynamicObject row : std.getDynamicObjectCollection("allocentry")) {
                long rowCenter = refId(row, "costcenter");
                if ((rowCenter != 0L && rowCenter != costCenter) || refId(row, "costdriver") == 0L) {
                    continue;
                }
                int rank;
                long rowMaterial = refId(row, "bmaterial");
                long rowGroup = refId(row, "materialgroup");
                if (rowMaterial != 0L) {
                    rank = rowMaterial == material ? 3 : 0;
                } else if (rowGroup != 0L) {
                    if (groups == null) {
                        groups = materialGroups(material, refId(std, "materialgroupstandard"));
                    }
                    rank = groups.contains(rowGroup) ? 2 : 0;
                } else {
                    rank = 1;
                }
                if (rank > 0 && rowCenter != 0L) {
                    rank += 3;
                }
                if (rank > bestRank) {
                    bestRank = rank;
                    best = new Object[]{std.getPkValue(), refId(row, "costdriver")};
                }
            }
        }
        return best;
    }

    /** The groups the material is classified in (under the standard when one is given). Reads bd_materialgroupdetail (material, group, standard). */
    private static Set<Long> materialGroups(long material, long standard) {
        QFilter filter = new QFilter("material", "=", material);
        if (standard != 0L) {
            filter.and("standard", "=", standard);
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "group", filter.toArray())) {
            groups.add(row.getLong("group"));
        }
        return groups;
    }

    /** Cost object to its value of the driver in the bill's cost centre, from the effective driver bills. Reads sca_diycostdriver (effectstatus "E", entryentity.costobject, entryentity.entryqty). */
    private static Map<Long, BigDecimal> driverValues(DynamicObject bill, long driverId) {
        QFilter filter = new QFilter("org", "=", refId(bill, "org"));
        filter.and("costaccount", "=", refId(bill, "costaccount"));
        filter.and("costdriver", "=", driverId);
        filter.and("costcenter", "=", refId(bill, "costcenter"));
        filter.and("effectstatus", "=", "E");
        Map<Long, BigDecimal> values = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_diycostdriver",
                "entryentity.costobject costobject, entryentity.entryqty entryqty", filter.toArray(), "billno")) {
            long costObject = row.getLong("costobject");
            if (costObject != 0L && row.getBigDecimal("entryqty").signum() > 0) {
                values.merge(costObject, row.getBigDecimal("entryqty"), BigDecimal::add);
            }
        }
        return values;
    }

    /**
     * Imports the audited material use of the org and cost account in the current period (from the map:
     * org, manuorg, costaccountId, currentperiodId, appnum) into material allocation bills, one per use
     * entry not imported yet, and allocates them. Returns "successQty" (bills made), "success" and, when
     * some could not be allocated, "false". Reads aca_matusecollect (sca_matusecollect for sca) and bd_period;
     * writes aca_matalloc (sca_matalloc).
     */
    public static Map<String, String> toAEcaAlloc(Map<String, Object> costAccountMap, String progressId) {
        String appNum = String.valueOf(costAccountMap.get("appnum"));
        String source = "sca".equals(appNum) ? "sca_matusecollect" : "aca_matusecollect";
        String target = "sca".equals(appNum) ? "sca_matalloc" : "aca_matalloc";
        long org = Values.toLong(costAccountMap.get("org"));
        long manuOrg = Values.toLong(costAccountMap.get("manuorg"));
        long costAccount = Values.toLong(costAccountMap.get("costaccountId"));
        long periodId = Values.toLong(costAccountMap.get("currentperiodId"));
        Map<String, String> result = new LinkedHashMap<>();
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (dates == null) {
            result.put("successQty", "0");
            result.put("false", ResManager.loadKDString("获取当前期间失败。", "MatAllocHelper_3", "macc-cad-common"));
            return result;
        }
        QFilter filter = new QFilter("org", "=", org);
        QFilter accountFilter = new QFilter("costaccount", "=", costAccount);
        accountFilter.or("costaccount", "is null", null);
        filter.and(accountFilter);
        filter.and("billstatus", "=", "C");
        filter.and("bookdate", ">=", dates[0]);
        filter.and("bookdate", "<=", dates[1]);
        if (manuOrg != 0L) {
            filter.and("manuorg", "=", manuOrg);
        }
        Set<Object> imported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(target, "matcollect", new QFilter[]{new QFilter("org", "=", org),
                new QFilter("costaccount", "=", costAccount)})) {
            imported.add(Values.key(row.get("matcollect")));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject use : BusinessDataServiceHelper.load(source, "id", filter.toArray(), "billno")) {
            for (DynamicObject entry : use.getDynamicObjectCollection("entryentity")) {
                if (imported.contains(Values.key(entry.getPkValue()))) {
                    continue;
                }
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
                bill.set("billno", use.getString("billno") + "-" + entry.getInt("seq"));
                bill.set("org", org);
                bill.set("costaccount", costAccount);
                bill.set("period", periodId);
                bill.set("manuorg", orNull(refId(use, "manuorg")));
                bill.set("costcenter", orNull(refId(use, "costcenter")));
                bill.set("material", orNull(refId(entry, "material")));
                bill.set("auxpty", entry.get("auxpty"));
                bill.set("qty", entry.getBigDecimal("qty"));
                bill.set("amount", entry.getBigDecimal("amount"));
                bill.set("matcollect", entry.getPkValue());
                bill.set("matcollectbillno", use.getString("billno"));
                bill.set("appnum", appNum);
                bill.set("billstatus", "A");
                long costObject = refId(entry, "costobject");
                if (costObject != 0L) {
                    bill.set("alloctype", "2");
                    bill.set("costobject", costObject);
                    bill.set("allocstatus", ALLOCATED);
                    DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                    DynamicObject costObjectRow = BusinessDataServiceHelper.loadSingle(costObject, "cad_costobject");
                    row.set("costobejctentry", costObjectRow);
                    row.set("material", costObjectRow == null ? null : costObjectRow.get("material"));
                    row.set("qty", entry.getBigDecimal("qty"));
                    row.set("rate", BigDecimal.ONE);
                    row.set("amount", entry.getBigDecimal("amount"));
                } else {
                    bill.set("alloctype", "1");
                    bill.set("allocstatus", NOT_ALLOCATED);
                }
                bills.add(bill);
            }
        }
        if (!bills.isEmpty()) {
            SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        }
        Set<Long> toAllocate = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            if ("1".equals(bill.getString("alloctype"))) {
                toAllocate.add(Values.toLong(bill.getPkValue()));
            }
        }
        Map<String, String> alloc = doAlloc(toAllocate);
        result.put("successQty", String.valueOf(bills.size()));
        result.put("success", String.format(ResManager.loadKDString("引入材料耗用分配%1$s条，分配成功%2$s条。", "MatAllocHelper_4",
                "macc-cad-common"), bills.size(), alloc.get("successQty")));
        if (alloc.containsKey("false")) {
            result.put("false", alloc.get("false"));
        }
        return result;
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
