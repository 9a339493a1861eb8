// Replacement of the kd.macc.cad module's CadUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadUtils {

    /**
     * The cost centres picked in the list filter field {@code fieldName} (e.g. "costcenter.id") that belong
     * to the accounting org; empty when none is picked. Reads bos_costcenter (id, accountorg).
     */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args, String fieldName, Long orgId) {
        List<Object> values = args.getFilterValues(fieldName);
        if (values == null) {
            Map<String, List<Object>> common = args.getCurrentCommonFilter(fieldName);
            values = common == null ? null : common.get("Value");
        }
        Set<Long> picked = new LinkedHashSet<>();
        if (values != null) {
            for (Object v : values) {
                if (!CadEmptyUtils.isEmpty(v)) {
                    picked.add(Long.valueOf(String.valueOf(v)));
                }
            }
        }
        List<Long> result = new ArrayList<>();
        if (picked.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", picked);
        filter.and("accountorg", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }
}
