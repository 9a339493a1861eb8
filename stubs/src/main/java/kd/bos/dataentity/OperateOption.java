// Stand-in of the host platform's operate option.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String key) {
        if (!variables.containsKey(key)) {
            throw new IllegalStateException("no option variable " + key);
        }
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public void removeVariable(String key) {
        variables.remove(key);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
