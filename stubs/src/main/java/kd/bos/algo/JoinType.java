// Stand-in of the host platform's data-set engine (kd.bos.algo): the kinds of DataSet join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
