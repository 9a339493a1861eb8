/*
 * Turns an auxiliary property value, stored as flex JSON keyed by flexfield, into a readable
 * label. It reads each requested property's name and flexfield from bd_auxproperty and pairs the
 * name with the JSON value under that flexfield.
 */
package kd.macc.sca.opplugin.utils;

import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared helpers of the standard-cost operations.
 */
public class CommonOp {

    /**
     * The readable text of an auxiliary property value for the given auxiliary properties (bd_auxproperty: name,
     * flexfield). The value is the flex value's JSON, keyed by each property's flexfield, e.g. {"color": "Red"} gives
     * "Colour：Red". Properties without a value are left out; a value that is not JSON is returned as it is.
     */
    public static String getAuptyInfo(Set<Long> auxptyIds, String value) {
        // A null or empty value gives an empty string, not the value itself.
        if (value == null || value.isEmpty()) {
            return "";
        }
        Map<String, Object> values;
        try {
            // Text that is not JSON is returned unchanged, and so is text that parses to null.
            values = JSON.parseObject(value);
        } catch (JSONException e) {
            return value;
        }
        if (values == null) {
            return value;
        }
        StringJoiner joiner = new StringJoiner("；");
        QFilter filter = new QFilter("id", "in", auxptyIds);
        // Pairs follow the query's row order and are joined with a full-width semicolon. With
        // Colour/f1 and Size/f2, the value {"f1":"Red","f2":"L"} gives "Colour：Red；Size：L".
        for (DynamicObject auxpty : QueryServiceHelper.query("bd_auxproperty", "id,name,flexfield", filter.toArray())) {
            Object v = values.get(auxpty.getString("flexfield"));
            if (v != null && !String.valueOf(v).isEmpty()) {
                joiner.add(auxpty.getString("name") + "：" + v);
            }
        }
        // When no property has a non-empty value, the raw JSON is returned instead of an empty
        // label.
        return joiner.length() == 0 ? value : joiner.toString();
    }
}
