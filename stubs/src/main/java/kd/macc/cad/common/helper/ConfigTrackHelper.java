// Replacement of the kd.macc.cad module's ConfigTrackHelper: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Configured codes (bd_configuredcode: material) and track numbers as sales orders tie them together: the rows
 * of sm_salorder's entry billentry (material, configuredcode, tracknumber).
 */
public class ConfigTrackHelper {

    /**
     * The materials of the sales order rows with this configured code and track number (0 = any); empty when both
     * are 0. Reads sm_salorder (billentry.material, billentry.configuredcode, billentry.tracknumber).
     */
    public static Set<Long> getMaterialBySalOrder(long configuredCodeId, long trackNumberId) {
        Set<Long> materials = new LinkedHashSet<>();
        QFilter filter = rowFilter(configuredCodeId, trackNumberId);
        if (filter == null) {
            return materials;
        }
        for (DynamicObject row : QueryServiceHelper.query("sm_salorder", "billentry.material material", new QFilter[]{filter})) {
            if (row.getLong("material") != 0L) {
                materials.add(row.getLong("material"));
            }
        }
        return materials;
    }

    /** The configured codes of these materials. Reads bd_configuredcode (id, material). */
    public static List<Object> getConfigCodeIdsByMaterial(Collection<Long> materialIds) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_configuredcode", "id",
                new QFilter[]{new QFilter("material", "in", new ArrayList<>(materialIds))})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * After the row's configured code changed: when the sales order rows of that code all carry one track number,
     * the row's tracknumber becomes it. Reads sm_salorder (billentry.configuredcode, billentry.tracknumber).
     */
    public static void setTrackValueByConfig(IFormView view, IDataModel model, int rowIndex) {
        DynamicObject config = (DynamicObject) model.getValue("configuredcode", rowIndex);
        if (config == null) {
            return;
        }
        Long track = only(rowFilter(config.getLong("id"), 0L), "tracknumber");
        if (track != null) {
            model.setValue("tracknumber", track, rowIndex);
        }
    }

    /**
     * After the row's track number changed: when the sales order rows of that track number all carry one
     * configured code, the row's configuredcode becomes it. Reads sm_salorder (billentry.configuredcode, billentry.tracknumber).
     */
    public static void setConfigValueByTrack(IFormView view, IDataModel model, int rowIndex) {
        DynamicObject track = (DynamicObject) model.getValue("tracknumber", rowIndex);
        if (track == null) {
            return;
        }
        Long config = only(rowFilter(0L, track.getLong("id")), "configuredcode");
        if (config != null) {
            model.setValue("configuredcode", config, rowIndex);
        }
    }

    private static QFilter rowFilter(long configuredCodeId, long trackNumberId) {
        QFilter filter = null;
        if (configuredCodeId != 0L) {
            filter = new QFilter("billentry.configuredcode", "=", configuredCodeId);
        }
        if (trackNumberId != 0L) {
            QFilter track = new QFilter("billentry.tracknumber", "=", trackNumberId);
            filter = filter == null ? track : filter.and(track);
        }
        return filter;
    }

    /** The one non-empty value of the entry field among the matching sales order rows, else null. */
    private static Long only(QFilter filter, String field) {
        Set<Long> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("sm_salorder", "billentry." + field + " value", new QFilter[]{filter})) {
            if (row.getLong("value") != 0L) {
                values.add(row.getLong("value"));
            }
        }
        return values.size() == 1 ? values.iterator().next() : null;
    }
}
