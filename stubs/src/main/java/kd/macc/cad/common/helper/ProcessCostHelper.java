// Replacement of the kd.macc.cad module's ProcessCostHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.dto.ProcessStructInfo;

/**
 * Process (operation) costing. A cost account accounts process cost when its cal_bd_costaccount row has
 * enableprocesscost (enableprodalloc marks production allocation). A cost object has process cost when the
 * production order row it stands for (cad_costobject.probill) has operations in cad_processstructure
 * (id, mftorderentryid, oprno, processseq).
 */
public class ProcessCostHelper {

    /** Whether the cost account accounts process cost. Reads cal_bd_costaccount (id, enableprocesscost). */
    public static boolean isEnableProcessCost(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "enableprocesscost",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        return row != null && row.getBoolean("enableprocesscost");
    }

    /** Whether the cost account calculates process cost. Reads cal_bd_costaccount (id, enableprocesscost). */
    public static boolean processCostCalc(Long costAccountId) {
        return isEnableProcessCost(costAccountId);
    }

    /**
     * Whether any cost account the app has started for the org accounts process cost. Reads sca_startstdcost
     * (see StartCostHelper) and cal_bd_costaccount (enableprocesscost).
     */
    public static boolean isOrgEnableProcessCost(Long orgId, String appNum) {
        QFilter filter = StartCostHelper.getEnabledCostAccountIdsFilter(Collections.singletonList(orgId), appNum);
        filter.and("enableprocesscost", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    /** Those of the cost accounts that account process cost or production allocation. Reads cal_bd_costaccount (id, enableprocesscost, enableprodalloc). */
    public static Set<Long> getEnableProcessCostOrProdAllocCostAccount(Collection<Long> costAccountIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id, enableprocesscost, enableprodalloc",
                new QFilter[]{new QFilter("id", "in", costAccountIds)})) {
            if (row.getBoolean("enableprocesscost") || row.getBoolean("enableprodalloc")) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Whether the cost object has process cost. Reads cad_costobject (probill) and cad_processstructure (mftorderentryid). */
    public static boolean costObjectEnableProcessCost(Long costObjectId) {
        return getPcCostobjectIds(Collections.singletonList(costObjectId)).contains(costObjectId);
    }

    /** Those of the cost objects that have process cost. Reads cad_costobject (id, probill) and cad_processstructure (mftorderentryid). */
    public static Set<Long> getPcCostobjectIds(Collection<Long> costObjectIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map.Entry<Long, List<DynamicObject>> e : operations(costObjectIds).entrySet()) {
            if (!e.getValue().isEmpty()) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /**
     * Cost object id to its operations (operation number, sequence and the cad_processstructure row id), for
     * the cost objects that have any. Reads cad_costobject (id, probill) and cad_processstructure (id,
     * mftorderentryid, oprno, processseq).
     */
    public static Map<Long, List<ProcessStructInfo>> getProcessInfoMap(Collection<Long> costObjectIds) {
        Map<Long, List<ProcessStructInfo>> map = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> e : operations(costObjectIds).entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            List<ProcessStructInfo> infos = new ArrayList<>();
            for (DynamicObject op : e.getValue()) {
                ProcessStructInfo info = new ProcessStructInfo();
                info.setOprno(op.getString("oprno"));
                info.setProcessseq(op.getString("processseq"));
                info.setProcessentryid(op.getLong("id"));
                infos.add(info);
            }
            map.put(e.getKey(), infos);
        }
        return map;
    }

    /** Cost object id to the cad_processstructure rows of its production order row (in operation order). */
    private static Map<Long, List<DynamicObject>> operations(Collection<Long> costObjectIds) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        if (costObjectIds == null || costObjectIds.isEmpty()) {
            return map;
        }
        Map<Long, List<Long>> byProBill = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "id, probill",
                new QFilter[]{new QFilter("id", "in", costObjectIds)})) {
            map.put(row.getLong("id"), new ArrayList<>());
            if (row.getLong("probill") != 0L) {
                byProBill.computeIfAbsent(row.getLong("probill"), k -> new ArrayList<>()).add(row.getLong("id"));
            }
        }
        if (byProBill.isEmpty()) {
            return map;
        }
        for (DynamicObject op : QueryServiceHelper.query("cad_processstructure", "id, mftorderentryid, oprno, processseq",
                new QFilter[]{new QFilter("mftorderentryid", "in", byProBill.keySet())}, "processseq, oprno")) {
            for (Long costObject : byProBill.getOrDefault(op.getLong("mftorderentryid"), Collections.emptyList())) {
                map.get(costObject).add(op);
            }
        }
        return map;
    }
}
