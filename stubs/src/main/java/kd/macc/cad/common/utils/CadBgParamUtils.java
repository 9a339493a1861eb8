// Replacement of the kd.macc.cad module's CadBgParamUtils: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;

/** Background parameters of the cost module are rows of cad_bgparam: key and value (text). */
public class CadBgParamUtils {

    /** The parameter's value, or the default when it is not set. Reads cad_bgparam (key, value). */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{new QFilter("key", "=", key)});
        if (row == null || CadEmptyUtils.isEmpty(row.getString("value"))) {
            return defaultValue;
        }
        return row.getString("value").trim();
    }

    /** The parameter's value as a whole number, or the default when it is not set or not a number. Reads cad_bgparam (key, value). */
    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getCadBgParamForString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Whether the parameter is on: "1" or "true" (its default when unset). Reads cad_bgparam (key, value). */
    public static boolean getBgParamBoolean(BgParamEnum param) {
        String value = getCadBgParamForString(param.getKey(), param.getDefaultValue());
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
