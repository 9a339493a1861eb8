// Stand-in machinery: the value conversions and comparisons that the platform's typed getters and filters apply.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        throw new ClassCastException(v.getClass().getName() + " cannot be cast to java.lang.Long");
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        throw new ClassCastException(v.getClass().getName() + " cannot be cast to java.math.BigDecimal");
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A date string of the data files becomes a Date; other values stay as they are. */
    public static Object fromText(String s) {
        if (s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return toDate(s);
        }
        return s;
    }

    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object number = o.values().get("number");
            return number != null ? o.getPkValue() + "(" + number + ")" : String.valueOf(o.getPkValue());
        }
        return v.toString();
    }

    /** A reference compares by its id; numbers by value; the rest as text. */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            BigDecimal d = new BigDecimal(v.toString()).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Boolean || v instanceof Date || v == null) {
            return v;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        String s = v.toString();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return key(new BigDecimal(s));
        }
        return s;
    }

    public static boolean same(Object a, Object b) {
        Object ka = key(a);
        Object kb = key(b);
        if (ka instanceof Boolean || kb instanceof Boolean) {
            return toBoolean(ka) == toBoolean(kb) && (ka != null && kb != null);
        }
        return ka == null ? kb == null : ka.equals(kb);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object ka = key(a);
        Object kb = key(b);
        if (ka == null || kb == null) {
            return ka == null ? (kb == null ? 0 : -1) : 1;
        }
        if (ka instanceof Date && !(kb instanceof Date)) {
            kb = toDate(kb);
        } else if (kb instanceof Date && !(ka instanceof Date)) {
            ka = toDate(ka);
        }
        if (ka.getClass() != kb.getClass()) {
            return ka.toString().compareTo(kb.toString());
        }
        return ((Comparable) ka).compareTo(kb);
    }
}
