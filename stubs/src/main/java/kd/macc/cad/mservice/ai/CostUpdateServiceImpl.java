// Plain stand-in of the kd.macc.cad module's cost update service (part of the AI roll-up engine): a cost update
// bill is only a number written on the batch's range rows (cad_aiautocalcmatrange.costupdatenum).
package kd.macc.cad.mservice.ai;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillDTO;
import kd.macc.cad.mservice.ai.dto.CostUpdateBillRequest;
import kd.macc.cad.mservice.ai.dto.CostUpdateMaterialDTO;

public class CostUpdateServiceImpl {

    /** Stand-in: numbers a bill and writes it on the calculated range rows of the request's materials. */
    public CustomApiResult<CostUpdateBillDTO> createCostUpdateBill(CostUpdateBillRequest request) {
        String billNo = "CU-" + Store.newId();
        int count = 0;
        for (CostUpdateMaterialDTO material : request.getMaterials()) {
            QFilter filter = new QFilter("costtype", "=", request.getCostTypeId());
            filter.and("material", "=", material.getMaterialId());
            filter.and("status", "=", "2");
            for (DynamicObject row : BusinessDataServiceHelper.load("cad_aiautocalcmatrange", "id", filter.toArray())) {
                row.set("costupdatenum", billNo);
                SaveServiceHelper.update(row);
                count++;
            }
        }
        CostUpdateBillDTO bill = new CostUpdateBillDTO();
        bill.setBillNo(billNo);
        bill.setMaterialCount(count);
        return CustomApiResult.success(bill);
    }
}
