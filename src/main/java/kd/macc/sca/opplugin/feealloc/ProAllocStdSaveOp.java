/*
 * Registers the save operation of the allocation standard. It preloads the header, row and
 * sub-entry fields that the save validator reads, then adds ProAllocStdSaveOpValidator to the
 * validators.
 */
package kd.macc.sca.opplugin.feealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 在产品费用(多)分配标准保存操作
 */
public class ProAllocStdSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 设置预加载字段
        List<String> fieldKeys = e.getFieldKeys();
        // org supplies the organisation id the validator uses to fetch material sub-elements, and
        // the allocentry paths cover the rows, cost centres and sub-entry fields it iterates.
        fieldKeys.add("org");
        fieldKeys.add("costcenter");
        fieldKeys.add("allocentry");
        fieldKeys.add("allocentry.costcenter");
        fieldKeys.add("allocentry.productsubentry");
        fieldKeys.add("allocentry.productsubentry.costdriverdetail");
        fieldKeys.add("allocentry.productsubentry.subelement");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 保存操作校验
        args.getValidators().add(new ProAllocStdSaveOpValidator());
    }
}
