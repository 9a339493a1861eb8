// Stand-in of the host platform's data-set engine (kd.bos.algo): the small expression language of select,
// filter, orderBy, groupBy and join (see DataSet), parsed against a RowMeta, plus the value conversions.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

final class Expr {
    final DataType type;
    /** The column name when the expression is a bare column, else null. */
    final String col;
    private final Function<Object[], Object> fn;

    Expr(DataType type, String col, Function<Object[], Object> fn) {
        this.type = type;
        this.col = col;
        this.fn = fn;
    }

    Object eval(Object[] row) {
        return fn.apply(row);
    }

    /** A select or orderBy item: its expression, output name and the word after it (alias, asc or desc). */
    static final class Item {
        final Expr expr;
        final String name;
        final String word;

        Item(Expr expr, String name, String word) {
            this.expr = expr;
            this.name = name;
            this.word = word;
        }
    }

    static List<Item> items(String text, RowMeta meta) {
        return new Parser(text, meta).items();
    }

    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        p.end();
        return e;
    }

    static Expr column(RowMeta meta, int i) {
        return new Expr(meta.getField(i).getDataType(), meta.getField(i).getName(), r -> r[i]);
    }

    // ---- values ----

    static String toStr(Object v) {
        return v == null ? null : v.toString();
    }

    static Long toLong(Object v) {
        return v == null || v instanceof Long ? (Long) v : Long.valueOf(((Number) v).longValue());
    }

    static Integer toInt(Object v) {
        return v == null || v instanceof Integer ? (Integer) v : Integer.valueOf(((Number) v).intValue());
    }

    static BigDecimal toDec(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        return BigDecimal.valueOf(((Number) v).longValue());
    }

    static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return "1".equals(v) || "true".equalsIgnoreCase(v.toString());
    }

    /** A number converted to the column's number type; other values as they are. */
    static Object coerce(Object v, DataType t) {
        if (!(v instanceof Number)) return v;
        if (t == DataType.LongType) return toLong(v);
        if (t == DataType.IntegerType) return toInt(v);
        if (t == DataType.BigDecimalType) return toDec(v);
        if (t == DataType.DoubleType) return ((Number) v).doubleValue();
        return v;
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof String) return new BigDecimal(((String) v).trim());
        return toDec(v);
    }

    /** Orders values: numbers by value, dates by time, text by text; null comes first. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        boolean na = a instanceof Number || a instanceof Boolean, nb = b instanceof Number || b instanceof Boolean;
        if (na && nb || na && b instanceof String || nb && a instanceof String) {
            try {
                return num(a).compareTo(num(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    static boolean eq(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    /** A value for grouping, joining and distinct: equal numbers (1, 1L, 1.00) and equal dates give equal keys. */
    static Object key(Object v) {
        if (v instanceof Number) return toDec(v).stripTrailingZeros();
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    static List<Object> key(Object[] values) {
        List<Object> k = new ArrayList<>(values.length);
        for (Object v : values) k.add(key(v));
        return k;
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) return null;
        if (op == '+' && (a instanceof String || b instanceof String)) return a.toString() + b;
        if (op != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            switch (op) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                default: return x % y;
            }
        }
        BigDecimal x = toDec(a), y = toDec(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '/': return x.divide(y, MathContext.DECIMAL128);
            default: return x.remainder(y);
        }
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static boolean test(String op, Object a, Object b) {
        if (a == null || b == null) return false;
        int c = compare(a, b);
        switch (op) {
            case "=": case "==": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case "<": return c < 0;
            case ">=": return c >= 0;
            default: return c <= 0;
        }
    }

    // ---- parser ----

    /** A token: kind S(tring), N(umber), I(dentifier or word), O(perator), E(nd). */
    private static final class Tok {
        final char kind;
        final String text;
        final Object value;
        final int pos;
        final int end;

        Tok(char kind, String src, int pos, int end, Object value) {
            this.kind = kind;
            this.text = src.substring(pos, end);
            this.value = value;
            this.pos = pos;
            this.end = end;
        }
    }

    private static final String[] CMP = {"=", "==", "!=", "<>", ">", "<", ">=", "<="};

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                StringBuilder b = new StringBuilder();
                while (true) {
                    if (j >= n) throw new IllegalArgumentException("Unclosed text in expression: " + s);
                    char d = s.charAt(j++);
                    if (d != '\'') b.append(d);
                    else if (j < n && s.charAt(j) == '\'') b.append(s.charAt(j++));
                    else break;
                }
                out.add(new Tok('S', s, i, j, b.toString()));
            } else if (Character.isDigit(c) || c == '.' && j < n && Character.isDigit(s.charAt(j))) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                String t = s.substring(i, j);
                Object v;
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    v = Long.valueOf(t);
                    j++;
                } else if (t.contains(".")) {
                    v = new BigDecimal(t);
                } else {
                    long l = Long.parseLong(t);
                    v = l == (int) l ? (Object) (int) l : (Object) l;
                }
                out.add(new Tok('N', s, i, j, v));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (j < n && (Character.isJavaIdentifierPart(s.charAt(j))
                        || s.charAt(j) == '.' && j + 1 < n && Character.isJavaIdentifierPart(s.charAt(j + 1)))) j++;
                out.add(new Tok('I', s, i, j, null));
            } else {
                String two = j < n ? s.substring(i, j + 1) : "";
                if (Arrays.asList("<>", "!=", ">=", "<=", "==").contains(two)) j++;
                else if ("()+-*/%,=<>".indexOf(c) < 0) {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
                }
                out.add(new Tok('O', s, i, j, null));
            }
            i = j;
        }
        out.add(new Tok('E', s, n, n, null));
        return out;
    }

    private static final class Parser {
        private final String src;
        private final RowMeta meta;
        private final List<Tok> toks;
        private int p;

        Parser(String src, RowMeta meta) {
            this.src = src;
            this.meta = meta;
            this.toks = lex(src);
        }

        private Tok peek() {
            return toks.get(p);
        }

        private boolean isWord(String w) {
            return peek().kind == 'I' && peek().text.equalsIgnoreCase(w);
        }

        private boolean word(String w) {
            if (!isWord(w)) return false;
            p++;
            return true;
        }

        private boolean op(String o) {
            if (peek().kind != 'O' || !peek().text.equals(o)) return false;
            p++;
            return true;
        }

        private void need(boolean ok, String what) {
            if (!ok) throw error("expected " + what);
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " at position " + peek().pos + " of expression: " + src);
        }

        void end() {
            need(peek().kind == 'E', "end");
        }

        List<Item> items() {
            List<Item> list = new ArrayList<>();
            do {
                int start = peek().pos;
                Expr e = or();
                String text = src.substring(start, toks.get(p - 1).end).trim();
                String w = null;
                if (word("as") || peek().kind == 'I') {
                    need(peek().kind == 'I', "a name");
                    w = toks.get(p++).text;
                }
                list.add(new Item(e, w != null ? w : e.col != null ? e.col : text, w));
            } while (op(","));
            end();
            return list;
        }

        private static Expr bool(Function<Object[], Object> fn) {
            return new Expr(DataType.BooleanType, null, fn);
        }

        private static Expr constant(Object v) {
            return new Expr(DataType.typeOf(v), null, r -> v);
        }

        Expr or() {
            Expr a = and();
            while (word("or")) {
                Expr l = a, r = and();
                a = bool(x -> truth(l.eval(x)) || truth(r.eval(x)));
            }
            return a;
        }

        private Expr and() {
            Expr a = not();
            while (word("and")) {
                Expr l = a, r = not();
                a = bool(x -> truth(l.eval(x)) && truth(r.eval(x)));
            }
            return a;
        }

        private Expr not() {
            if (word("not")) {
                Expr a = not();
                return bool(x -> !truth(a.eval(x)));
            }
            return cmp();
        }

        private Expr cmp() {
            Expr a = add();
            if (word("is")) {
                boolean neg = word("not");
                need(word("null"), "null");
                return bool(x -> (a.eval(x) == null) != neg);
            }
            boolean neg = word("not");
            if (word("in")) {
                need(op("("), "(");
                List<Expr> list = new ArrayList<>();
                do {
                    list.add(or());
                } while (op(","));
                need(op(")"), ")");
                return bool(x -> {
                    Object v = a.eval(x);
                    if (v == null) return false;
                    for (Expr e : list) {
                        if (eq(v, e.eval(x))) return !neg;
                    }
                    return neg;
                });
            }
            if (word("like")) {
                Expr q = add();
                return bool(x -> {
                    Object v = a.eval(x), s = q.eval(x);
                    return v != null && s != null && like(v.toString(), s.toString()) != neg;
                });
            }
            need(!neg, "in or like");
            for (String o : CMP) {
                if (op(o)) {
                    Expr b = add();
                    return bool(x -> test(o, a.eval(x), b.eval(x)));
                }
            }
            return a;
        }

        private Expr arithmetic(char op, Expr a, Expr b) {
            DataType t = op == '+' && (a.type == DataType.StringType || b.type == DataType.StringType) ? DataType.StringType
                    : op != '/' && a.type.isIntegral() && b.type.isIntegral() ? DataType.LongType
                    : op == '/' || a.type.isNumeric() && b.type.isNumeric() ? DataType.BigDecimalType : DataType.AnyType;
            return new Expr(t, null, x -> arith(op, a.eval(x), b.eval(x)));
        }

        private Expr add() {
            Expr a = mul();
            while (true) {
                char o = op("+") ? '+' : op("-") ? '-' : 0;
                if (o == 0) return a;
                a = arithmetic(o, a, mul());
            }
        }

        private Expr mul() {
            Expr a = unary();
            while (true) {
                char o = op("*") ? '*' : op("/") ? '/' : op("%") ? '%' : 0;
                if (o == 0) return a;
                a = arithmetic(o, a, unary());
            }
        }

        private Expr unary() {
            if (op("-")) return arithmetic('-', constant(0), unary());
            return primary();
        }

        private Expr primary() {
            Tok t = peek();
            if (t.kind == 'E') throw error("unexpected end");
            p++;
            if (t.kind == 'S' || t.kind == 'N') return constant(t.value);
            if (t.kind == 'O') {
                if (t.text.equals("(")) {
                    Expr e = or();
                    need(op(")"), ")");
                    return e;
                }
                p--;
                throw error("unexpected '" + t.text + "'");
            }
            String w = t.text.toLowerCase(Locale.ROOT);
            if (w.equals("null")) return constant(null);
            if (w.equals("true") || w.equals("false")) return constant(Boolean.valueOf(w));
            if (w.equals("case")) return caseWhen();
            if (op("(")) return function(w);
            int i = meta.getFieldIndex(t.text, false);
            if (i < 0) {
                p--;
                throw error("no field '" + t.text + "' in " + Arrays.toString(meta.getFieldNames()));
            }
            return column(meta, i);
        }

        private Expr caseWhen() {
            Expr base = isWord("when") ? null : or();
            List<Expr[]> arms = new ArrayList<>();
            while (word("when")) {
                Expr c = or();
                need(word("then"), "then");
                arms.add(new Expr[] {c, or()});
            }
            need(!arms.isEmpty(), "when");
            Expr other = word("else") ? or() : constant(null);
            need(word("end"), "end");
            DataType t = other.type;
            for (Expr[] arm : arms) t = DataType.widen(arm[1].type, t);
            DataType type = t;
            return new Expr(type, null, x -> {
                Object b = base == null ? null : base.eval(x);
                for (Expr[] arm : arms) {
                    if (base == null ? truth(arm[0].eval(x)) : eq(b, arm[0].eval(x))) return coerce(arm[1].eval(x), type);
                }
                return coerce(other.eval(x), type);
            });
        }

        private Expr function(String name) {
            List<Expr> args = new ArrayList<>();
            if (!op(")")) {
                do {
                    args.add(or());
                } while (op(","));
                need(op(")"), ")");
            }
            int n = args.size();
            switch (name) {
                case "ifnull": case "isnull": case "nvl": case "coalesce": {
                    DataType t = DataType.AnyType;
                    for (Expr a : args) t = DataType.widen(t, a.type);
                    DataType type = t;
                    return new Expr(type, null, x -> {
                        for (Expr a : args) {
                            Object v = a.eval(x);
                            if (v != null) return coerce(v, type);
                        }
                        return null;
                    });
                }
                case "if": case "iif": {
                    need(n == 3, "3 arguments of " + name);
                    DataType type = DataType.widen(args.get(1).type, args.get(2).type);
                    return new Expr(type, null,
                            x -> coerce(args.get(truth(args.get(0).eval(x)) ? 1 : 2).eval(x), type));
                }
                case "abs": {
                    need(n == 1, "1 argument of abs");
                    Expr a = args.get(0);
                    return new Expr(a.type, null, x -> {
                        Object v = a.eval(x);
                        return v == null ? null : coerce(toDec(v).abs(), a.type);
                    });
                }
                case "round": {
                    need(n == 1 || n == 2, "1 or 2 arguments of round");
                    return new Expr(DataType.BigDecimalType, null, x -> {
                        Object v = args.get(0).eval(x);
                        int scale = n == 2 ? toInt(args.get(1).eval(x)) : 0;
                        return v == null ? null : toDec(v).setScale(scale, RoundingMode.HALF_UP);
                    });
                }
                case "concat":
                    return new Expr(DataType.StringType, null, x -> {
                        StringBuilder b = new StringBuilder();
                        for (Expr a : args) {
                            Object v = a.eval(x);
                            if (v != null) b.append(v);
                        }
                        return b.toString();
                    });
                default:
                    throw error("unknown function " + name);
            }
        }
    }
}
