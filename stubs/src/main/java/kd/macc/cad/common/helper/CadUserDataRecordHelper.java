// Replacement of the kd.macc.cad module's CadUserDataRecordHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The conditions a user last chose in a calculation wizard, kept as JSON in cad_userdatarecord. */
public class CadUserDataRecordHelper {

    /** The conditions as a map: orgId, costCenterIds, manuorgIds. Reads no entity. */
    public static Map<String, Object> toMap(Long orgId, List<Long> costCenterIds, List<Long> manuorgIds) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("orgId", orgId);
        map.put("costCenterIds", costCenterIds);
        map.put("manuorgIds", manuorgIds);
        return map;
    }

    /** The map as JSON. Reads no entity. */
    public static String toJSONString(Map<String, Object> map) {
        return JSON.toJSONString(map);
    }

    /** The map back from JSON, with orgId a Long and costCenterIds/manuorgIds lists of Long. Reads no entity. */
    public static Map<String, Object> fromJSONString(String json) {
        Map<String, Object> map = new LinkedHashMap<>();
        JSONObject obj = JSON.parseObject(json);
        if (obj == null) {
            return map;
        }
        for (Map.Entry<String, Object> e : obj.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Number) {
                map.put(e.getKey(), ((Number) v).longValue());
            } else if (v instanceof JSONArray) {
                List<Long> ids = new ArrayList<>();
                for (Object o : (JSONArray) v) {
                    ids.add(o == null ? null : Long.valueOf(o.toString()));
                }
                map.put(e.getKey(), ids);
            } else {
                map.put(e.getKey(), v);
            }
        }
        return map;
    }
}
