// Stand-in of the host platform's data-set engine (kd.bos.algo): an in-memory row set. Reading it
// (hasNext/next/iterator/for-each) consumes its rows; the other operations make new DataSets from the rows
// not yet read and leave this one as it is. Field lists take the expressions of Expr: columns (names may
// hold dots), literals ('text', 1, 1L, 1.5, true, null), + - * / %, comparisons, and/or/not, in, like,
// is [not] null, case when, ifnull/isnull/nvl/coalesce, if, abs, round, concat; "expr as name" or "expr name".
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    /** True when no row is left to read; reads nothing. */
    boolean isEmpty();

    /** An independent data set of the rows not yet read. */
    DataSet copy();

    /** Each argument is one select item or a comma-separated list of them. */
    DataSet select(String... fields);

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet removeFields(String... fields);

    /** The named column's values replaced by the expression's. */
    DataSet updateField(String field, String expr);

    /** Each item is an expression with an optional " asc" or " desc"; nulls sort first in ascending order. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet top(int n);

    /** All rows of this and the others (duplicates kept), matched by position; the field counts must agree. */
    DataSet union(DataSet... others);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    /** Number of rows left whose field is not null (each value once when distinct); reads nothing. */
    int count(String field, boolean distinct);
}
