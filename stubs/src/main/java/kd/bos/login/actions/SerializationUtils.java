// Stand-in of the host platform's serialization utils.
package kd.bos.login.actions;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(o);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(text, type);
    }
}
