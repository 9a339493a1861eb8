// Stand-in of the host platform's batch import plug-in: called with the imported bills before they are saved.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    /** Before the imported bills are saved; bills removed from the list are not saved. */
    protected void beforeSave(List<ImportBillData> billDataList, ImportLogger logger) {
    }
}
