// Replacement of the kd.macc.cad module's MaterialGroupHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A material's classification under a group standard is a row of bd_materialgroupdetail (material, group,
 * standard); groups are bd_materialgroup rows with a parent.
 */
public class MaterialGroupHelper {

    /** The group standards usable for the entity's base data (bd_material) by the org: the enabled ones. Reads bd_materialgroupstandard (id, enable). */
    public static List<Long> getGroupStandard(String entity, Long orgId, boolean enabledOnly) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupstandard", "id, enable", null, "number")) {
            if (!enabledOnly || row.get("enable") == null || row.getBoolean("enable")) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The ids of the materials classified under the standard in the chosen groups (rows of a multi-select,
     * each with fbasedataid; with their sub-groups when {@code withSubGroups}); all materials classified
     * under the standard when no group is chosen. Reads bd_materialgroupdetail (material, group, standard)
     * and bd_materialgroup (id, parent).
     */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean withSubGroups, DynamicObject standard) {
        Set<Long> groupIds = new LinkedHashSet<>();
        if (groups != null) {
            for (DynamicObject row : groups) {
                Object group = row.get("fbasedataid");
                long id = group instanceof DynamicObject ? ((DynamicObject) group).getLong("id") : row.getLong("fbasedataid");
                if (id != 0L) {
                    groupIds.add(id);
                }
            }
        }
        if (withSubGroups && !groupIds.isEmpty()) {
            groupIds = withSubGroups(groupIds);
        }
        List<QFilter> filters = new ArrayList<>();
        if (standard != null) {
            filters.add(new QFilter("standard", "=", standard.getPkValue()));
        }
        if (!groupIds.isEmpty()) {
            filters.add(new QFilter("group", "in", groupIds));
        }
        Set<Long> materials = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material",
                filters.toArray(new QFilter[0]))) {
            materials.add(row.getLong("material"));
        }
        return materials;
    }

    private static Set<Long> withSubGroups(Set<Long> groupIds) {
        Set<Long> all = new LinkedHashSet<>(groupIds);
        Set<Long> level = new LinkedHashSet<>(groupIds);
        while (!level.isEmpty()) {
            Set<Long> next = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bd_materialgroup", "id",
                    new QFilter[]{new QFilter("parent", "in", level)})) {
                if (all.add(row.getLong("id"))) {
                    next.add(row.getLong("id"));
                }
            }
            level = next;
        }
        return all;
    }

    /**
     * The standard's classifications as a data set of material, materialgroup, standard, narrowed to the
     * given materials and groups when they are given. Reads bd_materialgroupdetail (material, group, standard).
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObject standard, Collection<Long> materialIds, Collection<Long> groupIds) {
        List<QFilter> filters = new ArrayList<>();
        if (standard != null) {
            filters.add(new QFilter("standard", "=", standard.getPkValue()));
        }
        if (materialIds != null) {
            filters.add(new QFilter("material", "in", materialIds));
        }
        if (groupIds != null) {
            filters.add(new QFilter("group", "in", groupIds));
        }
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                "material, group materialgroup, standard", filters.toArray(new QFilter[0]), null);
    }
}
