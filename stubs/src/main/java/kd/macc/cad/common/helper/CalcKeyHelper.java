// Replacement of the kd.macc.cad module's CalcKeyHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * The calculation key of a cost object: the text "field:value|..." of its filled calculation dimensions
 * (cad_costobject material, auxpty, matversion, configuredcode, tracknumber, lot, projectnumber, wbs; references
 * by id), recorded once in cad_calckeycol (keycol).
 */
public class CalcKeyHelper {

    private static final String[] DIMENSIONS = {"material", "auxpty", "matversion", "configuredcode", "tracknumber", "lot",
            "projectnumber", "wbs"};

    /**
     * The cost object's calculation key: the cad_calckeycol row whose keycol is its text; when there is none it is
     * recorded when asked, else the key has id -1 (no recorded key).
     */
    public static Keycol getCalcKey(DynamicObject costObject, boolean createIfAbsent) {
        String text = keyText(costObject);
        DynamicObject row = QueryServiceHelper.queryOne("cad_calckeycol", "id", new QFilter[]{new QFilter("keycol", "=", text)});
        if (row != null) {
            return new Keycol(row.getLong("id"), text);
        }
        if (!createIfAbsent) {
            return new Keycol(-1L, text);
        }
        DynamicObject key = BusinessDataServiceHelper.newDynamicObject("cad_calckeycol");
        key.set("keycol", text);
        SaveServiceHelper.save(new DynamicObject[]{key});
        return new Keycol(key.getLong("id"), text);
    }

    private static String keyText(DynamicObject costObject) {
        StringBuilder text = new StringBuilder();
        if (costObject == null) {
            return "";
        }
        for (String field : DIMENSIONS) {
            Object v = costObject.get(field);
            String value = v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v == null ? "" : v.toString();
            if (value.isEmpty() || "0".equals(value)) {
                continue;
            }
            if (text.length() > 0) {
                text.append('|');
            }
            text.append(field).append(':').append(value);
        }
        return text.toString();
    }
}
