// Stand-in machinery: prints stored rows and bills for the runner.
package kd.bos.standin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Printer {

    private Printer() {
    }

    /** The head values of an object on one line; entries as their row counts. */
    public static String line(DynamicObject obj) {
        StringBuilder sb = new StringBuilder(obj.getDataEntityType().getName()).append(" {");
        boolean first = true;
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v == null || "".equals(v)) {
                continue;
            }
            sb.append(first ? "" : ", ").append(e.getKey()).append('=');
            sb.append(v instanceof DynamicObjectCollection ? "[" + ((DynamicObjectCollection) v).size() + " rows]" : Values.text(v));
            first = false;
        }
        return sb.append('}').toString();
    }

    /** An object with each entry row on a line of its own. */
    public static String print(DynamicObject obj) {
        StringBuilder sb = new StringBuilder(line(obj));
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    sb.append("\n    ").append(e.getKey()).append(": ").append(line(row));
                    for (Map.Entry<String, Object> sub : row.values().entrySet()) {
                        if (sub.getValue() instanceof DynamicObjectCollection) {
                            for (DynamicObject subRow : (DynamicObjectCollection) sub.getValue()) {
                                sb.append("\n      ").append(sub.getKey()).append(": ").append(line(subRow));
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }
}
