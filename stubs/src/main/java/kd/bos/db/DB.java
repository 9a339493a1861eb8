// Stand-in of the host platform's DB: runs the project's given SQL UPDATE statements on the store. Table t_<entity>,
// column f<field> (a reference field's column ends in "id"); "set f = ?|'text'|number, ..." and
// "where f = ?|value [and f in (values)]"; ? takes the parameters in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DB {

    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+t_(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*");
    private static final Pattern IN = Pattern.compile("(?is)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*");
    private static final Pattern EQ = Pattern.compile("(?is)\\s*(\\w+)\\s*=\\s*(.+?)\\s*");

    /** Runs one statement; returns the count of rows changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        // The route argument is never read here, and rows are matched and changed in the in-memory
        // Store, whereas the platform's DB runs the statement on the database that the route
        // names.
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("the DB stand-in runs UPDATE statements only: " + sql);
        }
        String entity = m.group(1).toLowerCase();
        int[] next = {0};
        List<Object[]> sets = new ArrayList<>();
        for (String part : m.group(2).split(",")) {
            Matcher eq = EQ.matcher(part);
            if (!eq.matches()) {
                throw new UnsupportedOperationException("cannot read set clause " + part);
            }
            sets.add(new Object[]{eq.group(1), value(eq.group(2), params, next)});
        }
        List<Object[]> conditions = new ArrayList<>();
        for (String part : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher in = IN.matcher(part);
            Matcher eq = EQ.matcher(part);
            if (in.matches()) {
                List<Object> values = new ArrayList<>();
                for (String v : in.group(2).split(",")) {
                    values.add(value(v, params, next));
                }
                conditions.add(new Object[]{in.group(1), values});
            } else if (eq.matches()) {
                List<Object> values = new ArrayList<>();
                values.add(value(eq.group(2), params, next));
                conditions.add(new Object[]{eq.group(1), values});
            } else {
                throw new UnsupportedOperationException("cannot read where clause " + part);
            }
        }
        int count = 0;
        for (DynamicObject row : Store.rows(entity)) {
            if (!matches(row, conditions)) {
                continue;
            }
            for (Object[] set : sets) {
                String field = field(row, (String) set[0]);
                Object old = row.get(field);
                Object v = set[1];
                if (old instanceof DynamicObject && v != null && !(v instanceof DynamicObject)) {
                    DynamicObject target = Store.row(((DynamicObject) old).getDataEntityType().getName(), v);
                    v = target != null ? target : v;
                }
                row.set(field, v);
            }
            count++;
        }
        return count;
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /** Runs the statement once per parameter row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = execute(route, sql, paramsList.get(i));
        }
        return counts;
    }

    private static boolean matches(DynamicObject row, List<Object[]> conditions) {
        for (Object[] c : conditions) {
            Object v = row.get(field(row, (String) c[0]));
            boolean any = false;
            for (Object want : (List<?>) c[1]) {
                any |= Values.same(v, want);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The row's field of a column: f<field>, or for a reference f<field>id. */
    private static String field(DynamicObject row, String column) {
        String name = column.toLowerCase().startsWith("f") ? column.substring(1).toLowerCase() : column.toLowerCase();
        if ("id".equals(name) || row.containsProperty(name) || !name.endsWith("id")) {
            return name;
        }
        return name.substring(0, name.length() - 2);
    }

    private static Object value(String text, Object[] params, int[] next) {
        String t = text.trim();
        if ("?".equals(t)) {
            return params[next[0]++];
        }
        if (t.startsWith("'") && t.endsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : t;
    }
}
