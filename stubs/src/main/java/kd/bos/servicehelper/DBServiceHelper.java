// Stand-in of the host platform's d b service helper.
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        return kd.bos.id.ID.genLongIds(count);
    }

    public static long genGlobalLongId() {
        return kd.bos.id.ID.genLongId();
    }
}
