// Replacement of the kd.macc.cad module's DynamicObjectHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

/**
 * Plain work on data entities: ids out of query rows, and an object to JSON and back. In the JSON a reference
 * is {"$ref": entity, "id": id}, an entry an array of objects, a date {"$date": millis}, a decimal {"$dec": "text"}.
 */
public class DynamicObjectHelper {

    /** The non-zero ids in the field of the rows, each once. Reads no entity. */
    public static Set<Long> getIdSet(Collection<DynamicObject> rows, String field) {
        return new LinkedHashSet<>(getIdList(rows, field));
    }

    /** The non-zero ids in the field of the rows, in row order. Reads no entity. */
    public static List<Long> getIdList(Collection<DynamicObject> rows, String field) {
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                long id = row.getLong(field);
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The values of the field of the rows, in row order. Reads no entity. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getFieldList(Collection<DynamicObject> rows, String field) {
        List<T> values = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                values.add((T) row.get(field));
            }
        }
        return values;
    }

    /** The object, its entries included, as JSON. Reads no entity. */
    public static String toDynamicObjectJson(DynamicObject obj) {
        return obj == null ? null : toJson(obj).toJSONString();
    }

    /** An object of the type back from JSON; references become the stored rows they name. Reads the referenced entities. */
    public static DynamicObject fromDynamicString(String json, DynamicObjectType type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(type);
        fill(obj, JSON.parseObject(json));
        return obj;
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            json.put(e.getKey(), toJsonValue(e.getValue()));
        }
        return json;
    }

    private static Object toJsonValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            JSONObject ref = new JSONObject(true);
            ref.put("$ref", ((DynamicObject) v).getDataEntityType().getName());
            ref.put("id", ((DynamicObject) v).getPkValue());
            return ref;
        }
        if (v instanceof Date) {
            JSONObject date = new JSONObject();
            date.put("$date", ((Date) v).getTime());
            return date;
        }
        if (v instanceof BigDecimal) {
            JSONObject dec = new JSONObject();
            dec.put("$dec", ((BigDecimal) v).toPlainString());
            return dec;
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof Collection) {
            JSONArray list = new JSONArray();
            for (Object o : (Collection<?>) v) {
                list.add(toJsonValue(o));
            }
            return list;
        }
        return v;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject
                    && !((JSONObject) ((JSONArray) v).get(0)).containsKey("$ref"))) {
                DynamicObjectType rowType = obj.getDataEntityType().entryType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, obj);
                for (Object item : (JSONArray) v) {
                    DynamicObject row = new DynamicObject(rowType);
                    fill(row, (JSONObject) item);
                    rows.add(row);
                }
                obj.set(e.getKey(), rows);
            } else {
                obj.set(e.getKey(), fromJsonValue(v));
            }
        }
    }

    private static Object fromJsonValue(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("$ref")) {
                String entity = o.getString("$ref");
                Object id = fromJsonValue(o.get("id"));
                DynamicObject row = Store.row(entity, id);
                return row != null ? row : new DynamicObject(kd.bos.standin.Types.main(entity), id);
            }
            if (o.containsKey("$date")) {
                return new Date(o.getLongValue("$date"));
            }
            if (o.containsKey("$dec")) {
                return new BigDecimal(o.getString("$dec"));
            }
            return o;
        }
        if (v instanceof Integer) {
            return Long.valueOf((Integer) v);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(fromJsonValue(o));
            }
            return list;
        }
        return v;
    }
}
