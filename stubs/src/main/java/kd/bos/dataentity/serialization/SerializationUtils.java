// Stand-in of the host platform's JSON serialization (fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return text == null ? null : JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return text == null ? null : JSON.parseArray(text, type);
    }

    /**
     * Returns plain JSON here; the platform's result is Base64 text.
     */
    public static String serializeToBase64(Object o) {
        return toJsonString(o);
    }
}
