// Stand-in of the host platform's DispatchServiceHelper: calls a named business service of another cloud in process.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class DispatchServiceHelper {

    /**
     * The master data standard service of the base data cloud: getGroupByOrgs(entity, orgIds, standardId, ...)
     * gives a filter on the material groups (bd_materialgroup) of the standard, or of every standard when none
     * is given; the groups are shared by all orgs here.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("IMasterDataStandardService".equals(serviceName) && "getGroupByOrgs".equals(methodName)) {
            Object standard = params.length > 2 ? params[2] : null;
            QFilter[] filters = standard == null ? new QFilter[0] : new QFilter[]{new QFilter("standard", "=", standard)};
            List<Object> ids = new ArrayList<>();
            for (DynamicObject group : Query.find("bd_materialgroup", filters)) {
                ids.add(group.getPkValue());
            }
            return new QFilter("id", "in", ids);
        }
        if ("IMasterDataStandardService".equals(serviceName) && "getGroupStandardByOrgs".equals(methodName)) {
            // the material group standards (bd_materialgroupstandard) the orgs may use: all of them here
            java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
            for (DynamicObject standard : Query.find("bd_materialgroupstandard", new QFilter[0])) {
                ids.add((Long) standard.getPkValue());
            }
            return ids;
        }
        // Any other service is the class kd.<cloud>.<app>.mservice.<serviceName> of the replacements, its
        // public method of that name and parameter count.
        try {
            Class<?> type = Class.forName("kd." + cloudId + "." + appId + ".mservice." + serviceName);
            for (java.lang.reflect.Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (ClassNotFoundException e) {
            // no such replacement service
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no stand-in service " + serviceName + "." + methodName);
    }
}
