/*
 * Collects lookups for material consumption collection: the bill entity per app, whether entries
 * are allocated, an org's manual-entry cost centers, and a material's lot flag. Only the
 * allocation and cost-center lookups query the database.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 材料耗用归集：单据标识、分配状态、手工录入的成本中心
 */
public class MatUseHelper {

    /**
     * 材料耗用归集单的单据标识：sca 应用为 sca_matusecollect，其他应用为 aca_matusecollect
     */
    public static String getEntity(String appNum) {
        return "sca".equals(appNum) ? "sca_matusecollect" : "aca_matusecollect";
    }

    /**
     * 分录是否已生成材料耗用分配单（sca_matalloc / aca_matalloc 的 matcollect 为归集单分录ID）；有则返回 true
     */
    public static boolean isAllNotAllocConfirm(Object[] entryIds) {
        // Null or empty ids return false without querying, so an empty selection counts as not
        // allocated.
        if (entryIds == null || entryIds.length == 0) {
            return false;
        }
        QFilter filter = new QFilter("matcollect", "in", entryIds);
        // Checks both the sca and the aca allocation entities, and returns true if either has a
        // row pointing at one of the entries.
        return QueryServiceHelper.exists("sca_matalloc", filter.toArray())
                || QueryServiceHelper.exists("aca_matalloc", filter.toArray());
    }

    /**
     * 核算组织下，成本参数（cad_sysparam：accountorg, costcenter, appnum, 参数字段）中该方式为手工录入（MANUALENTER）的成本中心
     */
    public static QFilter getCostCenterQFilter(String acctOrgId, String paramKey, String appNum) {
        // acctOrgId must be a numeric string, because Long.valueOf throws NumberFormatException
        // otherwise.
        QFilter paramFilter = new QFilter("accountorg", "=", Long.valueOf(acctOrgId));
        paramFilter.and(paramKey, "=", "MANUALENTER");
        paramFilter.and("appnum", "=", appNum);
        List<Long> costCenterIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "costcenter", paramFilter.toArray())) {
            costCenterIds.add(row.getLong("costcenter"));
        }
        // The returned filter targets cost center rows: the same org, and an id among the ids
        // found in the parameters.
        QFilter filter = new QFilter("accountorg", "=", Long.valueOf(acctOrgId));
        filter.and("id", "in", costCenterIds);
        return filter;
    }

    /**
     * 物料是否启用批号管理（bd_material.enablelot）
     */
    public static boolean isEnablelot(DynamicObject material) {
        return material != null && material.getBoolean("enablelot");
    }
}
