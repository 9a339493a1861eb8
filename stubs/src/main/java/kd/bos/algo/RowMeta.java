// Stand-in of the host platform's data-set engine (kd.bos.algo): the columns of a DataSet. Names are
// case-sensitive and may contain dots ("org.number"); with a repeated name the first column wins.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName(), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The column's index; throws when there is no such column. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The column's index, or -1 when there is none and failOnMissing is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = index.get(name);
        if (i == null && failOnMissing) {
            throw new IllegalArgumentException("No field '" + name + "' in " + Arrays.toString(getFieldNames()));
        }
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
