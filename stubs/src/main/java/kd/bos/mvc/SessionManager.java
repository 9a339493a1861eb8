// Stand-in of the host platform's session manager: one in-process session holding keyed values.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, Object> values = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
