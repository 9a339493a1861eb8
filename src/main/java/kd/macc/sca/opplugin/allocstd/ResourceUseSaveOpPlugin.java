/*
 * Runs the save operation for resource-use bills and names the fields that are loaded for it. It
 * registers two validators that check the bills. Before the save transaction, each bill whose
 * source is EXCEL gets every entry's auxiliary property and material copied from that entry's cost
 * object. After the transaction, bills with no source bill id are reloaded and their price date is
 * set to their business date.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.opplugin.GroupCostOpValidate;

public class ResourceUseSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every key that the hooks and ResourceUseSaveValidator read is listed here, so it is
        // loaded into the operation's data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("facthour");
        fieldKeys.add("factuse");
        fieldKeys.add("factbatch");
        fieldKeys.add("version");
        fieldKeys.add("auxpty");
        fieldKeys.add("material");
        fieldKeys.add("workhour");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("source");
        fieldKeys.add("costaccount");
        fieldKeys.add("srcbillid");
        fieldKeys.add("bizdate");
        fieldKeys.add("pricedate");
        fieldKeys.add("appnum");
        fieldKeys.add("costobject");
        fieldKeys.add("processseq");
        fieldKeys.add("operationno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators run on this operation; ResourceUseSaveValidator is the local one and
        // covers row, format and import-permission checks.
        e.addValidator(new GroupCostOpValidate());
        e.addValidator(new ResourceUseSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            String source = data.getString("source");
            // The comparison ignores case, so "excel" or "Excel" also counts as an import.
            if ("EXCEL".equalsIgnoreCase(source)) {

                List<DynamicObject> entryEntity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                    if (costObject != null) {
                        long auxptyId = costObject.getLong("auxpty.id");
                        // An entry's value is overwritten only when the cost object yields a
                        // non-empty id; otherwise whatever the import put there stays.
                        if (!CadEmptyUtils.isEmpty(auxptyId)) {
                            dynamicObject.set("auxpty_id", auxptyId);
                        }
                        Long material = costObject.getLong("material.id");
                        if (!CadEmptyUtils.isEmpty(material)) {
                            dynamicObject.set("material_id", material);

                        }
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // A set, so an id is only reloaded once even if it appears twice.
        Set<Long> resIds = new HashSet<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long srcBillId = dataEntity.getLong("srcbillid");
            // Only bills whose srcbillid is empty get their price date reset here; bills that
            // carry a source bill id are left as saved.
            if (CadEmptyUtils.isEmpty(srcBillId))
                resIds.add(dataEntity.getLong("id"));
        }
        if (resIds.isEmpty())
            return;

        // The bills are reloaded by id as sca_resourceuse objects, and those loaded copies are
        // what get changed and written back.
        DynamicObject[] ress = BusinessDataServiceHelper.load(resIds.toArray(),
                MetadataServiceHelper.getDataEntityType("sca_resourceuse"));
        for (DynamicObject res : ress) {
            // For example, a bill with bizdate on the 15th ends up with pricedate on the same
            // 15th.
            res.set("pricedate", res.getDate("bizdate"));
        }
        SaveServiceHelper.update(ress);
    }
}
