// Stand-in of the host platform's data-set engine (kd.bos.algo): the column types of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class DataType {
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    /** A column whose values have no single type (or are all null). */
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    boolean isIntegral() {
        return this == IntegerType || this == LongType;
    }

    boolean isNumeric() {
        return isIntegral() || this == BigDecimalType || this == DoubleType;
    }

    static DataType typeOf(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof Long) return LongType;
        if (v instanceof BigDecimal) return BigDecimalType;
        if (v instanceof Double || v instanceof Float) return DoubleType;
        if (v instanceof String) return StringType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof Timestamp) return TimestampType;
        if (v instanceof Date) return DateType;
        return AnyType;
    }

    /** The common type of two column types: numbers widen, AnyType gives way to the other type. */
    static DataType widen(DataType a, DataType b) {
        if (a == b || b == AnyType) return a;
        if (a == AnyType) return b;
        if (a.isNumeric() && b.isNumeric()) return a.isIntegral() && b.isIntegral() ? LongType : BigDecimalType;
        if ((a == DateType || a == TimestampType) && (b == DateType || b == TimestampType)) return DateType;
        return AnyType;
    }
}
