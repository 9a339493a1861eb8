// Stand-in of the host platform's data-set engine (kd.bos.algo): one row of a DataSet. No defaults are
// applied: a null value stays null; typed getters only convert between number types (and a number to text).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    /** The value of the named column; throws when there is no such column. */
    Object get(String field);

    default String getString(int index) {
        return Expr.toStr(get(index));
    }

    default String getString(String field) {
        return Expr.toStr(get(field));
    }

    default Long getLong(int index) {
        return Expr.toLong(get(index));
    }

    default Long getLong(String field) {
        return Expr.toLong(get(field));
    }

    default Integer getInteger(int index) {
        return Expr.toInt(get(index));
    }

    default Integer getInteger(String field) {
        return Expr.toInt(get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return Expr.toDec(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return Expr.toDec(get(field));
    }

    default Boolean getBoolean(int index) {
        return Expr.toBool(get(index));
    }

    default Boolean getBoolean(String field) {
        return Expr.toBool(get(field));
    }

    default Date getDate(int index) {
        return (Date) get(index);
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
