// Stand-in of the host platform's RowMapper: the import row being mapped, with its source values.
package kd.bos.form.operate.webapi;

import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
