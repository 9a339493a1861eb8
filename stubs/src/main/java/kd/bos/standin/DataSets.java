// Stand-in machinery for the host platform's data-set engine: makes a kd.bos.algo DataSet from plain rows,
// taking each column's DataType from its values.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DataSets {
    private DataSets() {
    }

    /**
     * A DataSet with the named columns. A column's type is that of its non-null values: Integer and Long give
     * Long, a number with a BigDecimal or Double gives BigDecimal, Date with Timestamp gives Date, anything
     * else mixed (or no value at all) gives AnyType.
     */
    public static DataSet of(String[] names, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            DataType t = null;
            for (Object[] r : rows) {
                Object v = i < r.length ? r[i] : null;
                if (v != null) t = t == null ? typeOf(v) : widen(t, typeOf(v));
            }
            fields[i] = new Field(names[i], t == null ? DataType.AnyType : t);
        }
        return Algo.create(DataSets.class.getName()).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    private static DataType typeOf(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return DataType.IntegerType;
        if (v instanceof Long) return DataType.LongType;
        if (v instanceof BigDecimal) return DataType.BigDecimalType;
        if (v instanceof Double || v instanceof Float) return DataType.DoubleType;
        if (v instanceof String) return DataType.StringType;
        if (v instanceof Boolean) return DataType.BooleanType;
        if (v instanceof Timestamp) return DataType.TimestampType;
        if (v instanceof Date) return DataType.DateType;
        return DataType.AnyType;
    }

    private static boolean integral(DataType t) {
        return t == DataType.IntegerType || t == DataType.LongType;
    }

    private static DataType widen(DataType a, DataType b) {
        if (a == b) return a;
        boolean na = integral(a) || a == DataType.BigDecimalType || a == DataType.DoubleType;
        boolean nb = integral(b) || b == DataType.BigDecimalType || b == DataType.DoubleType;
        if (na && nb) return integral(a) && integral(b) ? DataType.LongType : DataType.BigDecimalType;
        if ((a == DataType.DateType || a == DataType.TimestampType) && (b == DataType.DateType || b == DataType.TimestampType)) {
            return DataType.DateType;
        }
        return DataType.AnyType;
    }
}
