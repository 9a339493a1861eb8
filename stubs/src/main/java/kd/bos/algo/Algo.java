// Stand-in of the host platform's data-set engine (kd.bos.algo): creates in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** A DataSet of the given rows; numbers are converted to their column's number type. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] row = rows.next();
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length && i < row.length; i++) {
                values[i] = Expr.coerce(row[i], fields[i].getDataType());
            }
            list.add(values);
        }
        return new MemDataSet(rowMeta, list);
    }
}
