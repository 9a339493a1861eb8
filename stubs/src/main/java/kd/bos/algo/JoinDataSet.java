// Stand-in of the host platform's data-set engine (kd.bos.algo): a join of two DataSets on equal keys
// (a null key matches nothing). Without select, all left columns then all right columns are kept.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    /** The output columns: select items (expressions, "x as y") of the left side, then of the right side. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
