// Stand-in of the host platform's system parameter service: app parameters per org, read from the store's
// bos_appparam rows (appid, org, and one column per parameter, e.g. "multifactoryaccount": true).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.standin.Store;

public class SystemParamServiceHelper {

    /** The app's parameters of each org, keyed by the org id as text; an org without a row is absent. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject row : Store.rows("bos_appparam")) {
            if (appParam.getAppId() != null && !appParam.getAppId().equals(row.getString("appid"))) {
                continue;
            }
            Object org = row.get("org");
            long orgId = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : row.getLong("org");
            if (!orgIds.contains(orgId)) {
                continue;
            }
            Map<String, Object> params = new LinkedHashMap<>(row.values());
            params.remove("id");
            params.remove("appid");
            params.remove("org");
            result.put(String.valueOf(orgId), params);
        }
        return result;
    }
}
