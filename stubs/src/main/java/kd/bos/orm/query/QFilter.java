// Stand-in of the host platform's query filter, evaluated in memory against rows of the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private static final Pattern EXPR = Pattern.compile(
            "^\\s*(\\S+)\\s*(>=|<=|!=|<>|=|>|<|not in|in|like|is not null|is null)\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** Parses "prop op ?" (a parameter), "prop op literal", or a constant such as "1=0". */
    public static QFilter of(String expr, Object... params) {
        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expr);
        }
        String right = m.group(3);
        Object value;
        if ("?".equals(right)) {
            value = params[0];
        } else if (right.startsWith("'") && right.endsWith("'")) {
            value = right.substring(1, right.length() - 1);
        } else {
            value = right.isEmpty() ? null : right;
        }
        return new QFilter(m.group(1), m.group(2), value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.nests.addAll(nests);
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter and(QFilter a, QFilter b) {
        return a == null ? b : a.copy().and(b);
    }

    public static QFilter or(QFilter a, QFilter b) {
        return a == null ? b : a.copy().or(b);
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        Object v = value;
        if (v != null && v.getClass().isArray() && !(v instanceof Object[])) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            v = list;
        }
        json.put("v", v);
        JSONArray arr = new JSONArray();
        for (Object[] n : nests) {
            JSONObject o = new JSONObject(true);
            o.put("op", n[0]);
            o.put("f", ((QFilter) n[1]).toJson());
            arr.add(o);
        }
        json.put("nests", arr);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        Object v = json.get("v");
        if (v instanceof JSONArray) {
            v = new ArrayList<>((JSONArray) v);
        }
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), v);
        for (Object o : json.getJSONArray("nests")) {
            JSONObject n = (JSONObject) o;
            f.nests.add(new Object[]{n.getString("op"), fromJson(n.getJSONObject("f"))});
        }
        return f;
    }

    /** The filter's values as a list: a collection or an array gives its items. */
    public static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        List<Object> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof String ? "'" + value + "'" : items(value).size() > 1 || value instanceof Collection || (value != null && value.getClass().isArray()) ? items(value).toString() : String.valueOf(value));
        }
        for (Object[] n : nests) {
            sb.append(' ').append(((String) n[0]).toUpperCase()).append(" (").append(n[1]).append(')');
        }
        return sb.length() > 0 && !nests.isEmpty() ? "(" + sb + ")" : sb.toString();
    }
}
