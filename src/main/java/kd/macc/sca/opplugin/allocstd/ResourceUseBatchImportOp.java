/*
 * Stamps each imported bill's data with source "EXCEL" just before batch import saves it.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.List;
import java.util.Objects;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class ResourceUseBatchImportOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billDataList, ImportLogger logger){
        for(ImportBillData importBillData : billDataList){
            // Null or empty import rows are left untouched and skipped.
            if(Objects.isNull(importBillData) || importBillData.isEmpty()){
                continue;
            }
            importBillData.getData().put("source","EXCEL");
        }

    }
}
