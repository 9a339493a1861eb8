// Stand-in machinery: the one in-memory store of the platform's database, entity id to rows by primary key.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000000L);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        NEXT_ID.set(100000000L);
        Types.reset();
    }

    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The live rows of an entity, in the order they were stored. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** The live row of an entity by its primary key, or null. */
    public static synchronized DynamicObject row(String entity, Object id) {
        return id == null ? null : table(entity).get(Values.key(id));
    }

    /** Gives the object and its entry rows ids where they have none, and stores a copy of it. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = copy(obj);
        table(entity).put(Values.key(obj.getPkValue()), stored);
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** The tables as they are now (rows are replaced, not changed, when stored), for a rollback. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** Puts the tables back as a snapshot held them. */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        snapshot.forEach((entity, rows) -> TABLES.put(entity, new LinkedHashMap<>(rows)));
    }

    /** Stores the object itself (the data loader's rows). */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(Values.key(obj.getPkValue()), obj);
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(Values.key(id)) != null;
    }

    public static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of an object: entry rows are copied, references stay the objects they are. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        copy.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = new DynamicObjectCollection(from.getDynamicObjectType(), copy);
                for (DynamicObject row : from) {
                    DynamicObject r = copy(row);
                    to.add(r);
                }
                copy.values().put(e.getKey(), to);
            } else {
                copy.values().put(e.getKey(), v);
            }
        }
        return copy;
    }

    /** A copy of a stored row as a loaded bill, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject row = row(entity, id);
        if (row == null) {
            return null;
        }
        DynamicObject copy = copy(row);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }
}
