// Stand-in of the host platform's business data service: whole objects loaded from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;
import kd.bos.standin.Types;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Types.main(entity));
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    /**
     * The select list is ignored here, so whole objects come back, while the platform fills only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1)) {
            out.add(Store.load(entity, pk));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entity, filters);
        return found.isEmpty() ? null : Store.load(entity, found.get(0).getPkValue());
    }

    /**
     * No cache here: each call reads the store, so a save shows at once, unlike the platform,
     * which may give a cached copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : load(entity, select, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : load(pks, Types.main(entity))) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
