// Stand-in of the host platform's table value setter.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(java.util.Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        int i = fields.indexOf(field);
        if (i < 0) {
            fields.add(field);
            i = fields.size() - 1;
        }
        for (int r = 0; r < values.length; r++) {
            set(field, values[r], r);
        }
    }

    public void set(String field, Object value, int row) {
        int i = fields.indexOf(field);
        if (i < 0) {
            fields.add(field);
            i = fields.size() - 1;
        }
        while (rows.size() <= row) {
            rows.add(new Object[64]);
        }
        rows.get(row)[i] = value;
    }

    public void addRow(Object... values) {
        Object[] row = new Object[64];
        System.arraycopy(values, 0, row, 0, values.length);
        rows.add(row);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        return i < 0 ? null : rows.get(row)[i];
    }
}
