// Plain stand-in of the kd.macc.cad module's AI roll-up service (a whole calculation engine): no material is
// identified, and rolling a batch only marks its range rows (cad_aiautocalcmatrange) as calculated today (status 2).
package kd.macc.cad.mservice.ai;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.mservice.ai.dto.MaterialIdentifyRequest;
import kd.macc.cad.mservice.ai.dto.RollingRequest;
import kd.macc.cad.mservice.ai.dto.RollingResultDTO;

public class AiCalcServiceImpl {

    /** Stand-in: the range materials are those already in cad_aiautocalcmatrange. */
    public void identifyMaterials(MaterialIdentifyRequest request) {
    }

    /** Stand-in: marks the batch's range rows of the cost type as calculated now (status 2, rollingdate). */
    public CustomApiResult<RollingResultDTO> executeRolling(RollingRequest request) {
        int count = 0;
        for (Material material : request.getMaterials()) {
            QFilter filter = new QFilter("costtype", "=", request.getCostTypeId());
            filter.and("material", "=", material.getMaterialId());
            for (DynamicObject row : BusinessDataServiceHelper.load("cad_aiautocalcmatrange", "id", filter.toArray())) {
                if (material.getMaterialAuxPropId() != 0L && row.getLong("auxpty.id") != material.getMaterialAuxPropId()
                        && row.getLong("auxpty") != material.getMaterialAuxPropId()) {
                    continue;
                }
                row.set("status", "2");
                row.set("rollingdate", new Date());
                SaveServiceHelper.update(row);
                count++;
            }
        }
        RollingResultDTO result = new RollingResultDTO();
        result.setMaterialCount(count);
        return CustomApiResult.success(result);
    }
}
