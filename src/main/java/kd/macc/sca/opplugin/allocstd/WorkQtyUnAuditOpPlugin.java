/*
 * Reverses the audit of work-quantity collection bills and adds no validators; inside the
 * operation transaction, bills that have no cost account get the one passed in the costaccountid
 * option variable, and each is saved at once.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 作业活动成本动因标准数量归集反审核 事件插件
 *
 */
public class WorkQtyUnAuditOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * 预准备 操作的字段处理
	 */
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Same field list as the collection plugin, so the cost account and other fields are
		// loaded for beginOperationTransaction.
		final List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("baseunit");
		fieldKeys.add("entryentity");
		fieldKeys.add("costdriver");
		fieldKeys.add("org");
		fieldKeys.add("qty");
		fieldKeys.add("costdriver");
		fieldKeys.add("costcenter");
		fieldKeys.add("entryentity.seq");
		fieldKeys.add("entryentity.costobject");
		fieldKeys.add("entryentity.entryqty");
		fieldKeys.add("entryentity.benefcostcenter");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("appnum");
		fieldKeys.add("manuorg");
		fieldKeys.add("workactivity");
		fieldKeys.add("costaccount");
	}
	
	/**
	 * Registers no validators for this operation.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Nothing changes unless the caller set the costaccountid option variable.
		boolean existCostAccountId = getOption().containsVariable("costaccountid");
		if(existCostAccountId) {
			String costAccountStr = getOption().getVariableValue("costaccountid");
			for(DynamicObject dataEntity : dataEntities) {
				long costaccount = dataEntity.getLong("costaccount.id");
				// Only bills whose cost account id is empty are filled, and only when the option
				// value is not empty; a value that is not a number makes Long.parseLong throw.
				if(CadEmptyUtils.isEmpty(Long.valueOf(costaccount))&&!CadEmptyUtils.isEmpty(costAccountStr)) {
					dataEntity.set("costaccount", Long.parseLong(costAccountStr));
					// Each changed bill is saved by its own update call inside the transaction.
					SaveServiceHelper.update(dataEntity);
				}
			}
		}
	}
}
