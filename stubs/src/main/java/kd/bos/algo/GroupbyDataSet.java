// Stand-in of the host platform's data-set engine (kd.bos.algo): a grouping of a DataSet. finish() gives one
// row per distinct key (in order of first appearance): the key columns, then the aggregates in call order.
package kd.bos.algo;

public interface GroupbyDataSet {
    /** Sum of the non-null values (null when there are none); a Long for integer columns, else a BigDecimal. */
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    /** Row count of each group, in a Long column named "count". */
    GroupbyDataSet count();

    /** Row count of each group, in a Long column named alias. */
    GroupbyDataSet count(String alias);

    DataSet finish();
}
