// Stand-in machinery: selects and filters over the store as the platform's query service does, in memory.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {

    private static final Pattern ITEM = Pattern.compile("^(\\S+)(?:\\s+(?:as\\s+)?(\\S+))?$", Pattern.CASE_INSENSITIVE);

    private Query() {
    }

    /** The select string's items as path to alias (the path itself where there is no alias). */
    public static LinkedHashMap<String, String> items(String select) {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        if (select == null) {
            return items;
        }
        for (String part : select.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            Matcher m = ITEM.matcher(s);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported select item: " + s);
            }
            items.put(m.group(2) == null ? m.group(1) : m.group(2), m.group(1));
        }
        return items;
    }

    /** Flat rows: one per head row, or per entry row where the select names an entry. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        LinkedHashMap<String, String> items = items(select);
        DynamicObjectType type = new DynamicObjectType(entity);
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject head : Store.rows(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(head, items.values())) {
                if (matches(head, filters, ctx)) {
                    found.add(new Object[]{head, ctx});
                }
            }
        }
        sort(found, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] f : found) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> ctx = (Map<String, DynamicObject>) f[1];
            for (Map.Entry<String, String> item : items.entrySet()) {
                // a whole number as select item ("100 as calorg") is that constant
                Object v = item.getValue().matches("-?\\d+") ? Long.valueOf(item.getValue())
                        : flat(first(values((DynamicObject) f[0], item.getValue(), ctx)));
                // a reference column that is not set reads 0, as the filters take it
                row.set(item.getKey(), v == null && isReference(entity, item.getValue()) ? (Object) 0L : v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Whether a select path ends in a reference field of the forms' metadata, or in a reference's id. */
    private static boolean isReference(String entity, String path) {
        String field = path.substring(path.lastIndexOf('.') + 1);
        return Forms.refEntity(entity, field) != null || path.endsWith(".id");
    }

    /** The live head rows that match every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject head : Store.rows(entity)) {
            if (matches(head, filters, Collections.emptyMap())) {
                found.add(head);
            }
        }
        return found;
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject head, Iterable<String> paths) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        for (int level = 0; level < 3; level++) {
            for (String path : paths) {
                String[] segs = path.split("\\.");
                if (segs.length <= level + 1) {
                    continue;
                }
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : contexts) {
                    DynamicObject owner = level == 0 ? head : ctx.get(segs[level - 1]);
                    Object v = owner == null ? null : owner.values().get(segs[level]);
                    if (!(v instanceof DynamicObjectCollection) || ctx.containsKey(segs[level])) {
                        next.add(ctx);
                        continue;
                    }
                    DynamicObjectCollection col = (DynamicObjectCollection) v;
                    for (DynamicObject row : col) {
                        Map<String, DynamicObject> c = new HashMap<>(ctx);
                        c.put(segs[level], row);
                        next.add(c);
                    }
                }
                contexts = next;
            }
        }
        return contexts;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, QFilter f, Map<String, DynamicObject> ctx) {
        boolean result = test(row, f, ctx);
        for (Object[] n : f.getNests()) {
            boolean next = matches(row, (QFilter) n[1], ctx);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean test(DynamicObject row, QFilter f, Map<String, DynamicObject> ctx) {
        String prop = f.getProperty();
        List<Object> values = prop.matches("-?\\d+") ? List.of(prop) : values(row, prop, ctx);
        String cp = f.getCP();
        List<Object> items = QFilter.items(f.getValue());
        for (Object v : values) {
            if (holds(v, cp, f.getValue(), items)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(Object raw, String cp, Object value, List<Object> items) {
        Object v = flat(raw);
        Object flat = v;
        switch (cp) {
            case "=":
                return Values.same(v, value) || (v == null && isBlank(value));
            case "!=":
            case "<>":
                return !Values.same(v, value) && !(v == null && isBlank(value));
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return items.stream().anyMatch(i -> Values.same(flat, i) || (flat == null && isBlank(i)));
            case "not in":
                return items.stream().noneMatch(i -> Values.same(flat, i) || (flat == null && isBlank(i)));
            case "like":
                String regex = ("" + value).replace("%", ".*").replace("_", ".");
                return v != null && v.toString().matches(regex);
            case "is null":
                return isBlank(v);
            case "is not null":
                return !isBlank(v);
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static boolean isBlank(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).doubleValue() == 0d);
    }

    /** Every value a path reaches: through references, bound entry rows, or each row of an unbound entry. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, ctx, out);
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, Map<String, DynamicObject> ctx, List<Object> out) {
        if (i == segs.length || cur == null) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add("id".equals(segs[i]) ? cur : null);
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
        if (o.values().containsKey(rest)) {
            out.add(o.values().get(rest));
            return;
        }
        Object v = o.values().get(segs[i]);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject bound = ctx.get(segs[i]);
            if (bound != null) {
                collect(bound, segs, i + 1, ctx, out);
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collect(row, segs, i + 1, ctx, out);
                }
            }
            return;
        }
        if (v == null && "id".equals(segs[i]) && i == segs.length - 1) {
            v = o.getPkValue();
        }
        if (v == null && i == 0 && segs.length > 1 && segs[0].equals(o.getDataEntityType().getName())) {
            collect(o, segs, 1, ctx, out);
            return;
        }
        collect(v, segs, i + 1, ctx, out);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** A reference gives its id and a multi-language text its text, as in a flat query row. */
    public static Object flat(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v;
    }

    private static void sort(List<Object[]> found, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            @SuppressWarnings("unchecked")
            Comparator<Object[]> c = (a, b) -> Values.compare(
                    flat(first(values((DynamicObject) a[0], path, (Map<String, DynamicObject>) a[1]))),
                    flat(first(values((DynamicObject) b[0], path, (Map<String, DynamicObject>) b[1]))));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        found.sort(cmp);
    }
}
