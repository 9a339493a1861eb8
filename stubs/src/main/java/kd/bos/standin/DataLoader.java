// Stand-in machinery: loads a data file's rows per entity into the store. {"$ref": entity, "id": n} loads as that
// row's object; an array of objects is an entry collection; integers are longs; "yyyy-MM-dd" texts are dates.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Fills and stores each entity's rows first, leaving $ref fields null and queued, then points each
 * queued field at its stored row, so a reference may name a row loaded later.
 */
public final class DataLoader {

    private DataLoader() {
    }

    public static void load(JSONObject data) {
        List<Object[]> refs = new ArrayList<>();
        for (String entity : data.keySet()) {
            for (Object o : data.getJSONArray(entity)) {
                DynamicObject obj = new DynamicObject(Types.main(entity));
                fill(obj, (JSONObject) o, refs);
                Store.put(obj);
            }
        }
        for (Object[] r : refs) {
            resolve(r);
        }
    }

    private static void fill(DynamicObject obj, JSONObject json, List<Object[]> refs) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("$ref")) {
                refs.add(new Object[]{obj, e.getKey(), v});
                obj.set(e.getKey(), null);
            } else if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectType type = obj.getDataEntityType().entryType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(type, obj);
                for (Object item : (JSONArray) v) {
                    DynamicObject row = new DynamicObject(type);
                    fill(row, (JSONObject) item, refs);
                    rows.add(row);
                }
                obj.set(e.getKey(), rows);
            } else {
                obj.set(e.getKey(), value(v));
            }
        }
    }

    public static Object value(Object v) {
        if (v instanceof Integer) {
            return Long.valueOf((Integer) v);
        }
        if (v instanceof BigDecimal || v instanceof Long || v instanceof Boolean || v == null) {
            return v;
        }
        if (v instanceof String) {
            return Values.fromText((String) v);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(i -> list.add(value(i)));
            return list;
        }
        return v;
    }

    /** Points each reference of a loaded row at the live row it names, once all rows are stored. */
    private static void resolve(Object[] r) {
        JSONObject ref = (JSONObject) r[2];
        DynamicObject target = Store.row(ref.getString("$ref"), value(ref.get("id")));
        // A reference to a row that no data file supplies ends the load here, with all rows
        // already stored and earlier references already set.
        if (target == null) {
            throw new IllegalArgumentException("no " + ref.getString("$ref") + " with id " + ref.get("id"));
        }
        ((DynamicObject) r[0]).set((String) r[1], target);
    }
}
