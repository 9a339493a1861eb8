/*
 * Allocates the quantity on each material consumption allocation bill across cost objects. doAlloc
 * loads the bills and passes each eligible one to alloc. alloc clears the bill's rows, asks
 * findStdRow for the best-ranked standard entry, and asks driverQtys for per-cost-object weights
 * under that entry's cost driver. It then writes one row per cost object with its rate and
 * quantity. Every bill that went through alloc, whether it failed or not, is saved in one batch at
 * the end. refId reads a reference or number field as a long, with 0 for empty, and
 * ScaMatAllocHelper uses it too.
 */
package kd.macc.sca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 材料耗用分配：按材料耗用分配标准把一张材料耗用分配单（sca_matalloc）的耗用数量分到成本计算对象。
 * <p>
 * 分配标准取同一核算组织、成本账簿、应用、已审核且在期间内有效的 sca_matallocstd：分录 allocentry 中成本中心相同（或为空）的行，
 * 物料相同（物料版本、辅助属性有值时也要相同）的行优先，其次物料分类包含该物料的行（bd_materialgroupdetail），
 * 再次不限物料的行；成本中心相同的行优先于成本中心为空的行。该行的成本动因在 sca_diycostdriver（已生效，同组织、账簿、
 * 成本中心、动因）中各成本计算对象的动因数量（entryentity.entryqty）为权数；行上的产品子分录（productsubentry.material）
 * 有值时只分到这些产品的成本计算对象。分配结果写入分配单分录 entryentity（costobejctentry, material, qty, rate），
 * 分配状态 allocstatus：A 未分配，B 已分配，C 已确认。
 */
public class MatAllocHelper {

    /**
     * These values are written to allocstatus. alloc resets a bill to A before trying and sets B
     * only on success, and ScaMatAllocHelper uses A and B for new bills.
     */
    public static final String ALLOCSTATUS_NOTALLOC = "A";

    public static final String ALLOCSTATUS_ALLOC = "B";

    public static final String ALLOCSTATUS_CONFIRM = "C";

    /**
     * Scale for every row quantity except the last row, which takes the exact remainder so the
     * rows always add up to the bill quantity.
     */
    private static final int QTY_SCALE = 4;

    /**
     * 对分配单逐张分配（已确认、直接指定成本计算对象或分配类型为 2 的跳过），返回未能分配的单据及原因 {单据编号, 原因}
     */
    public static List<String[]> doAlloc(Set<Long> ids) {
        List<String[]> errors = new ArrayList<>();
        // A null or empty id set returns an empty list without loading anything.
        if (ids == null || ids.isEmpty()) {
            return errors;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sca_matalloc", "id",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Skipped bills are neither saved nor reported, so their existing rows stay as they
            // are.
            if (ALLOCSTATUS_CONFIRM.equals(bill.getString("allocstatus")) || refId(bill, "costobject") != 0L
                    || "2".equals(bill.getString("alloctype"))) {
                continue;
            }
            String error = alloc(bill);
            if (error != null) {
                errors.add(new String[]{bill.getString("billno"), error});
            }
            // Failed bills are saved too: alloc has already cleared their rows and reset their
            // status to A, so a failed rerun removes the previous allocation.
            changed.add(bill);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return errors;
    }

    private static String alloc(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Clearing first makes a rerun replace rows instead of appending to them, and leaves a
        // failing bill with no rows.
        rows.clear();
        bill.set("allocstatus", ALLOCSTATUS_NOTALLOC);
        DynamicObject stdRow = findStdRow(bill);
        if (stdRow == null) {
            return ResManager.loadKDString("未找到适用的材料耗用分配标准。", "MatAllocHelper_0", "macc-sca-form");
        }
        // The parent of the matched entry row is the standard header; it is stored on the bill
        // together with that row's cost driver.
        DynamicObject std = (DynamicObject) stdRow.getParent();
        bill.set("matallocstd", std);
        bill.set("costdriver", stdRow.get("costdriver"));
        Set<Long> products = new HashSet<>();
        // An empty product set means driverQtys does not restrict by product; product rows with no
        // material are ignored here.
        for (DynamicObject product : stdRow.getDynamicObjectCollection("productsubentry")) {
            if (refId(product, "material") != 0L) {
                products.add(refId(product, "material"));
            }
        }
        Map<Long, BigDecimal> weights = driverQtys(bill, refId(stdRow, "costdriver"), products);
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal w : weights.values()) {
            total = total.add(w);
        }
        // A zero total covers both no driver quantities at all and all of them filtered out, and
        // it prevents the division by zero below.
        if (total.signum() == 0) {
            return ResManager.loadKDString("成本中心下没有该成本动因的成本计算对象动因数量。", "MatAllocHelper_1", "macc-sca-form");
        }
        BigDecimal qty = bill.getBigDecimal("qty");
        BigDecimal left = qty;
        int i = 0;
        for (Map.Entry<Long, BigDecimal> w : weights.entrySet()) {
            i++;
            // Example: qty 10 with weights 1, 1, 1 gives each row rate 0.3333333333. The first two
            // rows get 3.3333, and the last gets 10 - 6.6666 = 3.3334 while its rate is not
            // adjusted.
            BigDecimal rate = w.getValue().divide(total, 10, RoundingMode.HALF_UP);
            // 尾差计入最后一个成本计算对象
            BigDecimal rowQty = i == weights.size() ? left : qty.multiply(rate).setScale(QTY_SCALE, RoundingMode.HALF_UP);
            left = left.subtract(rowQty);
            // Each cost object is loaded separately; if none is found, the row still gets its
            // quantity but no material.
            DynamicObject costObject = BusinessDataServiceHelper.loadSingle(w.getKey(), "cad_costobject");
            DynamicObject row = rows.addNew();
            row.set("costobejctentry", costObject);
            row.set("material", costObject == null ? null : costObject.get("material"));
            row.set("qty", rowQty);
            row.set("rate", rate);
        }
        bill.set("allocstatus", ALLOCSTATUS_ALLOC);
        return null;
    }

    /**
     * 适用的分配标准分录行，找不到返回 null
     */
    private static DynamicObject findStdRow(DynamicObject bill) {
        QFilter filter = new QFilter("org", "=", refId(bill, "org"));
        filter.and("costaccount", "=", refId(bill, "costaccount"));
        filter.and("billstatus", "=", "C");
        // An empty appnum on the bill falls back to sca.
        filter.and("appnum", "=", bill.getString("appnum").isEmpty() ? "sca" : bill.getString("appnum"));
        // If no period dates are returned, the validity check below is skipped for every standard.
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(refId(bill, "period"));
        long costCenter = refId(bill, "costcenter");
        long material = refId(bill, "material");
        long manuOrg = refId(bill, "manuorg");
        DynamicObject best = null;
        // Rows that score 0 are never picked, so a match needs at least an unrestricted row for
        // the cost center.
        int bestRank = 0;
        // Standards come in billno order; with the strict comparison below, ties go to the first
        // standard and the first row.
        for (DynamicObject std : BusinessDataServiceHelper.load("sca_matallocstd", "id", filter.toArray(), "billno")) {
            long stdManuOrg = refId(std, "manuorg");
            // A standard with no manuorg applies to any manufacturing organization.
            if (stdManuOrg != 0L && stdManuOrg != manuOrg) {
                continue;
            }
            // Keeps standards whose validity overlaps the period. A standard is skipped only if it
            // takes effect after the period ends or expires before the period starts, and missing
            // dates count as open.
            if (dates != null && (after(std.getDate("effectdate"), dates[1]) || after(dates[0], std.getDate("expdate")))) {
                continue;
            }
            // Groups are fetched lazily, once per standard, because each standard may name its own
            // group standard.
            Set<Long> groups = null;
            for (DynamicObject row : std.getDynamicObjectCollection("allocentry")) {
                long rowCenter = refId(row, "costcenter");
                if ((rowCenter != 0L && rowCenter != costCenter) || refId(row, "costdriver") == 0L) {
                    continue;
                }
                int rank;
                if (refId(row, "bmaterial") != 0L) {
                    boolean same = refId(row, "bmaterial") == material
                            && (refId(row, "matversion") == 0L || refId(row, "matversion") == refId(bill, "matversion"))
                            && (refId(row, "auxpty") == 0L || refId(row, "auxpty") == refId(bill, "auxpty"));
                    // A row naming a different material scores 0; it does not fall back to the
                    // group or unrestricted rank.
                    rank = same ? 3 : 0;
                } else if (refId(row, "materialgroup") != 0L) {
                    if (groups == null) {
                        groups = materialGroups(material, refId(std, "materialgroupstandard"));
                    }
                    rank = groups.contains(refId(row, "materialgroup")) ? 2 : 0;
                } else {
                    rank = 1;
                }
                // Material match scores 3, group match 2 and unrestricted 1, plus 3 when the row
                // names the bill's cost center. So a center-specific unrestricted row (4) beats a
                // blank-center material row (3).
                if (rank > 0 && rowCenter != 0L) {
                    rank += 3;
                }
                if (rank > bestRank) {
                    bestRank = rank;
                    best = row;
                }
            }
        }
        return best;
    }

    private static boolean after(Date a, Date b) {
        // A missing date on either side never excludes a standard.
        return a != null && b != null && a.after(b);
    }

    /**
     * 物料所属的物料分类（bd_materialgroupdetail：material, group, standard）
     */
    private static Set<Long> materialGroups(long material, long standard) {
        QFilter filter = new QFilter("material", "=", material);
        // A group standard of 0 matches the material's groups in every standard.
        if (standard != 0L) {
            filter.and("standard", "=", standard);
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "group", filter.toArray())) {
            groups.add(row.getLong("group"));
        }
        return groups;
    }

    /**
     * 成本计算对象的动因数量：已生效（effectstatus E）的 sca_diycostdriver 分录 costobject, entryqty
     */
    private static Map<Long, BigDecimal> driverQtys(DynamicObject bill, long costDriver, Set<Long> products) {
        QFilter filter = new QFilter("org", "=", refId(bill, "org"));
        filter.and("costaccount", "=", refId(bill, "costaccount"));
        filter.and("costdriver", "=", costDriver);
        filter.and("costcenter", "=", refId(bill, "costcenter"));
        filter.and("effectstatus", "=", "E");
        Map<Long, BigDecimal> qtys = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_diycostdriver",
                "entryentity.costobject costobject, entryentity.costobject.material material, entryentity.entryqty entryqty",
                filter.toArray(), "billno")) {
            long costObject = row.getLong("costobject");
            // Skips rows with no cost object or with a non-positive quantity, and, when products
            // are given, rows whose cost object material is not among them.
            if (costObject == 0L || row.getBigDecimal("entryqty").signum() <= 0
                    || (!products.isEmpty() && !products.contains(row.getLong("material")))) {
                continue;
            }
            // Quantities for the same cost object across bills are summed. LinkedHashMap keeps the
            // order of first appearance, which decides which cost object gets the remainder in
            // alloc.
            qtys.merge(costObject, row.getBigDecimal("entryqty"), BigDecimal::add);
        }
        return qtys;
    }

    /**
     * A reference field yields its primary key and a number field its long value; anything else,
     * including null, gives 0, which the callers treat as empty.
     */
    static long refId(DynamicObject obj, String key) {
        Object v = obj.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
