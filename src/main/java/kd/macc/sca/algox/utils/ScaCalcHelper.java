/*
 * Shared lookups for cost calculation. They group joint and by-product cost objects under their
 * main product, collect an id column of a dataset into a set, and test whether any object of a
 * product type has a nonzero finish quantity. Each method returns a new collection.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 成本计算公共方法
 */
public class ScaCalcHelper {

    /**
     * 主产品成本核算对象对应的主联副产品成本核算对象：联产品（producttype A）、副产品（B）的 mainproduct 指向主产品。
     * 只返回有联副产品的主产品，列表含主产品自身。
     */
    public static Map<Long, List<Long>> getMainJoinSideCostObjectIds(long orgId, long costAccountId, Set<Long> costObjectIds) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        if (costObjectIds == null || costObjectIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("mainproduct", "in", costObjectIds);
        filter.and("producttype", "in", new String[]{"A", "B"});
        filter.and("org", "=", orgId);
        // Cost objects whose costaccount is 0 match along with those of costAccountId.
        filter.and(new QFilter("costaccount", "=", costAccountId).or("costaccount", "=", 0L));
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id,mainproduct", filter.toArray(), "id")) {
            Long mainId = row.getLong("mainproduct");
            // The list is created the first time a main id appears, with that id first; each row's
            // id is then appended in query order, which is sorted by id. For example, rows 11 and
            // 12 pointing at main 10 give 10 -> [10, 11, 12].
            result.computeIfAbsent(mainId, k -> {
                List<Long> ids = new ArrayList<>(4);
                ids.add(k);
                return ids;
            }).add(row.getLong("id"));
        }
        return result;
    }

    /**
     * 取数据集某列的内码集合；excludeZero 为 true 时不含 0
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String field, boolean excludeZero) {
        Set<Long> ids = new HashSet<>(16);
        for (Row row : ds) {
            Long id = row.getLong(field);
            // Null values are always skipped, and 0 is kept unless excludeZero is set. For
            // example, values 0, 5, null, 5 give {0, 5}, or {5} with excludeZero.
            if (id == null || (excludeZero && id == 0L)) {
                continue;
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * 是否有该产品类型（A 联产品，B 副产品，C 主产品）的成本核算对象本期有完工数量
     */
    public static boolean isContainsProductFacted(Map<Long, CalcResultObjectInfo> objectInfoMap, String productType) {
        for (CalcResultObjectInfo info : objectInfoMap.values()) {
            // compareTo is used, so 0.00 counts as zero, and null quantities are skipped.
            // productType must be non-null because equals is called on it.
            if (productType.equals(info.getProductType()) && info.getFinishQty() != null
                    && info.getFinishQty().compareTo(BigDecimal.ZERO) != 0) {
                return true;
            }
        }
        return false;
    }
}
