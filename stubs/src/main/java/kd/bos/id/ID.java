// Stand-in of the host platform's i d.
package kd.bos.id;

import kd.bos.standin.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
