/*
 * Supplies the allocation-standard bill's keys to the hooks of CommonEfOpPlugin. These are the
 * header fields, the fields of allocentry, of the process entry and of productsubentry to compare,
 * the bill number and org keys, the entity id, and the keys returned by getAddFileKeys.
 */
package kd.macc.sca.opplugin.effect;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.common.prop.MatAllocStdProp;

/**
 * 材料耗用分配标准（sca_matallocstd）的有效日期控制：审核、反审核、删除
 */
public class MatAllocStdEfOpPlugin extends CommonEfOpPlugin {

    @Override
    protected Set<String> getHeaderDiffList() {
        // Each call builds a new mutable HashSet, so a caller that changes the set does not affect
        // later calls.
        return Sets.newHashSet(MatAllocStdProp.ORG, MatAllocStdProp.COSTACCOUNT, MatAllocStdProp.MANUORG,
                MatAllocStdProp.APPNUM, MatAllocStdProp.MATERIAL_GROUP_STANDARD);
    }

    @Override
    protected Set<String> getEntryDiffList() {
        return Sets.newHashSet(MatAllocStdProp.COSTCENTER, MatAllocStdProp.BMATERIAL, MatAllocStdProp.MATVERSION,
                MatAllocStdProp.AUXPTY, MatAllocStdProp.MATERIALGROUP, MatAllocStdProp.COSTDRIVER);
    }

    @Override
    protected String getEntryEntityKey() {
        return MatAllocStdProp.ALLOCENTRY;
    }

    @Override
    protected Map<String, Set<String>> getOtherEntryDiffLists() {
        // The map comes from Collections.singletonMap and cannot be modified; it holds only the
        // process entry's field set.
        return Collections.singletonMap(MatAllocStdProp.ALLOC_PROCESS_ENTRY, Sets.newHashSet(MatAllocStdProp.PROCESS_MATERIAL,
                MatAllocStdProp.PROCESS_MATVERSION, MatAllocStdProp.PROCESS_AUXPTY, MatAllocStdProp.PROCESS_MATERIAL_GROUP,
                MatAllocStdProp.PROCESS_COST_DRIVCER));
    }

    @Override
    protected String getSubEntryEntityKey() {
        return "productsubentry";
    }

    @Override
    protected String getBillNoKey() {
        return MatAllocStdProp.BILLNO;
    }

    @Override
    protected String getOrgKey() {
        return MatAllocStdProp.ORG;
    }

    @Override
    protected Set<String> getSubEntryDiffList() {
        // The product subentry is compared on material alone.
        return Sets.newHashSet("material");
    }

    @Override
    protected String getBillEntityId() {
        return "sca_matallocstd";
    }

    @Override
    protected Set<String> getAddFileKeys() {
        return Sets.newHashSet(MatAllocStdProp.BILLNO, MatAllocStdProp.STATUS, MatAllocStdProp.AUDITOR,
                MatAllocStdProp.AUDITDATE, MatAllocStdProp.ALLOCENTRY, MatAllocStdProp.ALLOC_PROCESS_ENTRY);
    }
}
