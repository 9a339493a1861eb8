/*
 * Adds the fields the validator reads to the operation's loaded properties: bill number, orgs,
 * cost account, period, cost center, cost object, process fields, operation number and the entry
 * collection. It then registers AbsorbCostValidator for the operation.
 */
package kd.macc.sca.opplugin.calc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class AbsorbCostSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("billno");
        fields.add("org");
        fields.add("manuorg");
        fields.add("costaccount");
        fields.add("period");
        fields.add("costcenter");
        fields.add("costobject");
        fields.add("costaccount");
        fields.add("processentryid");
        fields.add("processseq");
        fields.add("oprno");
        fields.add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator branches on the operation key itself, so this one registration covers both
        // the submit and unaudit checks.
        e.addValidator(new AbsorbCostValidator());
    }
}
