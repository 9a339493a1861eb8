// Stand-in machinery: the scheduler's run of a task for the runner's "task" step {"class": AbstractTask subclass,
// "params": {...}}: creates the task, runs execute(RequestContext, params) as the scheduler would, and logs the rows
// that the run added, changed or removed in the store.
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;

final class Tasks {

    private Tasks() {
    }

    static void run(JSONObject step, List<String> log) {
        String className = step.getString("class");
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no task class " + className, e);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        JSONObject given = step.getJSONObject("params");
        if (given != null) {
            params.putAll(given);
        }
        Map<String, Map<Object, String>> before = snapshot();
        task.execute(RequestContext.get(), params);
        log.add("task " + className + " ran with " + params);
        Map<String, Map<Object, String>> after = snapshot();
        for (Map.Entry<String, Map<Object, String>> table : after.entrySet()) {
            Map<Object, String> old = before.getOrDefault(table.getKey(), Map.of());
            for (Map.Entry<Object, String> row : table.getValue().entrySet()) {
                String was = old.get(row.getKey());
                if (was == null) {
                    log.add("added " + row.getValue());
                } else if (!was.equals(row.getValue())) {
                    log.add("changed " + row.getValue());
                }
            }
            for (Object id : old.keySet()) {
                if (!table.getValue().containsKey(id)) {
                    log.add("removed " + table.getKey() + " #" + id);
                }
            }
        }
        for (String entity : before.keySet()) {
            if (!after.containsKey(entity)) {
                before.get(entity).keySet().forEach(id -> log.add("removed " + entity + " #" + id));
            }
        }
    }

    private static Map<String, Map<Object, String>> snapshot() {
        Map<String, Map<Object, String>> tables = new LinkedHashMap<>();
        for (String entity : Store.entities()) {
            Map<Object, String> rows = new LinkedHashMap<>();
            for (DynamicObject row : Store.rows(entity)) {
                rows.put(Values.key(row.getPkValue()), Printer.print(row));
            }
            tables.put(entity, rows);
        }
        return tables;
    }
}
