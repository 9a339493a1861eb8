// Stand-in of the host platform's data-set engine (kd.bos.algo): the in-memory DataSet (rows in a list,
// read once through hasNext/next/iterator), with its Row, grouping and join.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not yet read; the operations work on these. */
    private List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new RowImpl(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        // Closing here only marks every row as read and keeps the rows in memory, whereas the
        // platform's close releases the data set's resources.
        pos = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rest()));
    }

    private static List<Expr.Item> items(String[] fields, RowMeta meta) {
        List<Expr.Item> items = new ArrayList<>();
        if (fields == null) {
            for (int i = 0; i < meta.getFieldCount(); i++) {
                items.add(new Expr.Item(Expr.column(meta, i), meta.getField(i).getName(), null));
            }
        } else {
            for (String f : fields) items.addAll(Expr.items(f, meta));
        }
        return items;
    }

    private static RowMeta metaOf(List<Expr.Item> items) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) fields[i] = new Field(items.get(i).name, items.get(i).expr.type);
        return new RowMeta(fields);
    }

    private DataSet project(List<Expr.Item> items) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[items.size()];
            for (int i = 0; i < v.length; i++) v[i] = items.get(i).expr.eval(r);
            out.add(v);
        }
        return new MemDataSet(metaOf(items), out);
    }

    @Override
    public DataSet select(String... fields) {
        return project(items(fields, meta));
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Expr.truth(e.eval(r))) out.add(r);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        List<Expr.Item> items = items(null, meta);
        for (int i = 0; i < exprs.length; i++) items.add(new Expr.Item(Expr.parse(exprs[i], meta), aliases[i], null));
        return project(items);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new HashSet<>();
        for (String f : fields) drop.add(meta.getFieldIndex(f));
        List<Expr.Item> items = items(null, meta), kept = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!drop.contains(i)) kept.add(items.get(i));
        }
        return project(kept);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        List<Expr.Item> items = items(null, meta);
        items.set(meta.getFieldIndex(field), new Expr.Item(Expr.parse(expr, meta), field, null));
        return project(items);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(rest());
        List<Expr.Item> keys = items(fields, meta);
        for (Expr.Item k : keys) {
            if (k.word != null && !"asc".equalsIgnoreCase(k.word) && !"desc".equalsIgnoreCase(k.word)) {
                throw new IllegalArgumentException("orderBy takes asc or desc, not '" + k.word + "'");
            }
        }
        out.sort((a, b) -> {
            for (Expr.Item k : keys) {
                int c = Expr.compare(k.expr.eval(a), k.expr.eval(b));
                if (c != 0) return "desc".equalsIgnoreCase(k.word) ? -c : c;
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (seen.add(Expr.key(r))) out.add(r);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rest = rest();
        return new MemDataSet(meta, new ArrayList<>(rest.subList(0, Math.min(n, rest.size()))));
    }

    @Override
    public DataSet union(DataSet... others) {
        Field[] fields = meta.getFields();
        List<List<Object[]>> parts = new ArrayList<>();
        parts.add(rest());
        for (DataSet o : others) {
            RowMeta m = o.getRowMeta();
            if (m.getFieldCount() != fields.length) {
                throw new IllegalArgumentException("union of " + meta + " with " + m + ": field counts differ");
            }
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(fields[i].getName(), DataType.widen(fields[i].getDataType(), m.getField(i).getDataType()));
            }
            parts.add(((MemDataSet) o).rest());
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> part : parts) {
            for (Object[] r : part) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < v.length; i++) v[i] = Expr.coerce(r[i], fields[i].getDataType());
                out.add(v);
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joining(this, (MemDataSet) other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public int count(String field, boolean distinct) {
        Expr e = Expr.parse(field, meta);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            Object v = e.eval(r);
            if (v != null && (!distinct || seen.add(Expr.key(v)))) n++;
        }
        return n;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(meta.toString());
        for (Object[] r : rest()) b.append('\n').append(Arrays.toString(r));
        return b.toString();
    }

    private static final class RowImpl implements Row {
        private final RowMeta meta;
        private final Object[] values;

        RowImpl(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("{");
            for (int i = 0; i < values.length; i++) {
                b.append(i == 0 ? "" : ", ").append(meta.getField(i).getName()).append('=').append(values[i]);
            }
            return b.append('}').toString();
        }
    }

    private static final class Grouping implements GroupbyDataSet {
        private final MemDataSet src;
        private final String[] keys;
        /** Per aggregate: kind (s)um, ma(x), mi(n), (c)ount; field; output name. */
        private final List<Object[]> aggs = new ArrayList<>();

        Grouping(MemDataSet src, String[] keys) {
            this.src = src;
            this.keys = keys;
        }

        private GroupbyDataSet agg(char kind, String field, String alias) {
            aggs.add(new Object[] {kind, field, alias});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return agg('s', field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return agg('s', field, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return agg('x', field, field);
        }

        @Override
        public GroupbyDataSet max(String field, String alias) {
            return agg('x', field, alias);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return agg('n', field, field);
        }

        @Override
        public GroupbyDataSet min(String field, String alias) {
            return agg('n', field, alias);
        }

        @Override
        public GroupbyDataSet count() {
            return agg('c', null, "count");
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return agg('c', null, alias);
        }

        @Override
        public DataSet finish() {
            RowMeta m = src.meta;
            List<Expr.Item> ks = items(keys == null ? new String[0] : keys, m);
            int nk = ks.size(), n = nk + aggs.size();
            char[] kinds = new char[aggs.size()];
            Expr[] es = new Expr[aggs.size()];
            Field[] fields = new Field[n];
            for (int i = 0; i < nk; i++) fields[i] = new Field(ks.get(i).name, ks.get(i).expr.type);
            for (int j = 0; j < kinds.length; j++) {
                kinds[j] = (Character) aggs.get(j)[0];
                es[j] = kinds[j] == 'c' ? null : Expr.parse((String) aggs.get(j)[1], m);
                DataType t = kinds[j] == 'c' ? DataType.LongType
                        : kinds[j] != 's' ? es[j].type : es[j].type.isIntegral() ? DataType.LongType : DataType.BigDecimalType;
                fields[nk + j] = new Field((String) aggs.get(j)[2], t);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : src.rest()) {
                Object[] kv = new Object[nk];
                for (int i = 0; i < nk; i++) kv[i] = ks.get(i).expr.eval(r);
                Object[] acc = groups.computeIfAbsent(Expr.key(kv), k -> Arrays.copyOf(kv, n));
                for (int j = 0; j < kinds.length; j++) {
                    int c = nk + j;
                    if (kinds[j] == 'c') {
                        acc[c] = acc[c] == null ? 1L : (Long) acc[c] + 1;
                        continue;
                    }
                    Object v = es[j].eval(r);
                    if (v == null) continue;
                    if (kinds[j] == 's') acc[c] = acc[c] == null ? Expr.toDec(v) : Expr.toDec(acc[c]).add(Expr.toDec(v));
                    else if (acc[c] == null || Expr.compare(v, acc[c]) * (kinds[j] == 'x' ? 1 : -1) > 0) acc[c] = v;
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] acc : groups.values()) {
                for (int c = nk; c < n; c++) acc[c] = Expr.coerce(acc[c], fields[c].getDataType());
                out.add(acc);
            }
            return new MemDataSet(new RowMeta(fields), out);
        }
    }

    private static final class Joining implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Joining(MemDataSet left, MemDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        private static List<Object> keyOf(Expr[] ks, Object[] r) {
            Object[] v = new Object[ks.length];
            for (int i = 0; i < ks.length; i++) {
                v[i] = ks[i].eval(r);
                if (v[i] == null) return null;
            }
            return Expr.key(v);
        }

        private static Object[] combine(List<Expr.Item> li, Object[] l, List<Expr.Item> ri, Object[] r) {
            Object[] v = new Object[li.size() + ri.size()];
            for (int i = 0; i < li.size(); i++) v[i] = l == null ? null : li.get(i).expr.eval(l);
            for (int j = 0; j < ri.size(); j++) v[li.size() + j] = r == null ? null : ri.get(j).expr.eval(r);
            return v;
        }

        @Override
        public DataSet finish() {
            List<Expr.Item> li = items(leftFields, left.meta), ri = items(rightFields, right.meta);
            Expr[] lk = new Expr[on.size()], rk = new Expr[on.size()];
            for (int i = 0; i < lk.length; i++) {
                lk[i] = Expr.parse(on.get(i)[0], left.meta);
                rk[i] = Expr.parse(on.get(i)[1], right.meta);
            }
            List<Object[]> rrows = right.rest();
            Map<List<Object>, List<Integer>> index = new HashMap<>();
            for (int i = 0; i < rrows.size(); i++) {
                List<Object> k = keyOf(rk, rrows.get(i));
                if (k != null) index.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
            }
            boolean[] used = new boolean[rrows.size()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rest()) {
                List<Object> k = keyOf(lk, l);
                List<Integer> hits = k == null ? null : index.get(k);
                if (hits != null) {
                    for (int i : hits) {
                        used[i] = true;
                        out.add(combine(li, l, ri, rrows.get(i)));
                    }
                } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                    out.add(combine(li, l, ri, null));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (int i = 0; i < used.length; i++) {
                    if (!used[i]) out.add(combine(li, null, ri, rrows.get(i)));
                }
            }
            List<Expr.Item> all = new ArrayList<>(li);
            all.addAll(ri);
            return new MemDataSet(metaOf(all), out);
        }
    }
}
