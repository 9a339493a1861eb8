// Stand-in of the host platform's delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Query.find(entity, filters)) {
            n += Store.delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }

    public static void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entity, pk);
        }
    }
}
