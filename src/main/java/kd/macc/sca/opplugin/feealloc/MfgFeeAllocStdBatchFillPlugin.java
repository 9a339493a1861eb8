/*
 * Loads each sub-entry's beneficiary cost center and cost center group, with their name fields,
 * for the batch-fill operation on overhead allocation standards.
 */
package kd.macc.sca.opplugin.feealloc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 制造费用分摊标准批填
 *
 */
public class MfgFeeAllocStdBatchFillPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("subentryentity.benefcostcenter");// 受益成本中心
		e.getFieldKeys().add("subentryentity.benfcostcentername");
		e.getFieldKeys().add("subentryentity.centergroup");// 受益成本中心组
		e.getFieldKeys().add("subentryentity.centergroupname");// 受益成本中心组名称

	}

}
