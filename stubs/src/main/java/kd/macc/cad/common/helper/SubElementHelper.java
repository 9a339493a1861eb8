// Replacement of the kd.macc.cad module's SubElementHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementHelper {

    /** Sub-elements the org may use: created by it or by no org. */
    private static QFilter orgFilter(Long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.or("createorg", "is null", null);
        return filter;
    }

    /** The ids of the org's sub-elements of the element type (e.g. "001" material). Reads cad_subelement (id, type, createorg). */
    public static Set<Long> getSubelementIdsByOrgId(Long orgId, String type) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement", "id",
                new QFilter[]{new QFilter("type", "=", type), orgFilter(orgId)}, "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * {element id, sub-element id} of the org's default sub-element of the element type: the sub-element of
     * that type marked isdefault (else the first by number) and its element from the element detail; null
     * when there is none. Reads cad_subelement (id, number, type, isdefault, createorg) and cad_elementdetail
     * (element, subelement).
     */
    public static Long[] getDefSubEleAndEleId(Long orgId, String elementType) {
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id, isdefault",
                new QFilter[]{new QFilter("type", "=", elementType), orgFilter(orgId)}, "number");
        if (subElements.isEmpty()) {
            return null;
        }
        DynamicObject chosen = subElements.get(0);
        for (DynamicObject row : subElements) {
            if (row.getBoolean("isdefault")) {
                chosen = row;
                break;
            }
        }
        long subElementId = chosen.getLong("id");
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[]{new QFilter("subelement", "=", subElementId)});
        return new Long[]{detail == null ? 0L : detail.getLong("element"), subElementId};
    }
}
