// Replacement of the kd.macc.cad module's CommonCollConfigService: written from its callers in kd.macc.sca, working over the store.
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonCollConfigService {

    /**
     * The enabled collection schemes of an org and cost account for a bill entity and app: cad_collconfig rows (org,
     * costaccount, entity, appnum, enable, caldimension); a scheme with a calculation dimension applies only to the
     * given dimensions.
     */
    public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Collection<Long> calDimensionIds,
                                                     String entity, String appNum) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId),
                new QFilter("entity", "=", entity), new QFilter("enable", "=", true),
                new QFilter("appnum", "=", appNum).or(new QFilter("appnum", "is null"))};
        List<DynamicObject> configs = new ArrayList<>();
        for (DynamicObject config : BusinessDataServiceHelper.load("cad_collconfig", "id", filters)) {
            DynamicObject dimension = config.getDynamicObject("caldimension");
            if (dimension == null || calDimensionIds == null || calDimensionIds.contains(dimension.getLong("id"))) {
                configs.add(config);
            }
        }
        return configs;
    }
}
