/*
 * Expires custom cost driver records. onPreparePropertys loads the fields the later steps read,
 * and onAddValidators registers DiyCostDriverUnEffectValidator to reject records that must not
 * expire. beginOperationTransaction then runs for each remaining record. It looks up the current
 * period of the record's cost account for its appnum, stamps that period and its begin date as the
 * expiry, sets effectstatus to "F" and saves the record.
 */
package kd.macc.sca.opplugin.allocstd;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;

public class DiyCostDriverUnEffectOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// Only the keys added here are loaded onto the entities passed to the validator and the
		// transaction; appnum is needed to resolve the current period.
		List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");				    //单据编号	
        fieldKeys.add("org");			    //核算组织
        fieldKeys.add("manuorg");			    //生产组织
        fieldKeys.add("costaccount");			    //成本账簿
        fieldKeys.add("sourceid");		//源单编码
        fieldKeys.add("effectdate");		//生效日期
        fieldKeys.add("expdate");		//失效日期
        fieldKeys.add("effectstatus");		//启用状态
        fieldKeys.add("effectperiod");		//生效期间
        fieldKeys.add("expperiod");		//失效期间
        fieldKeys.add("costdriver");		//成本动因
        fieldKeys.add("costcenter");		//成本中心
        fieldKeys.add("materialgroupstd");		//物料组
        fieldKeys.add("entryentity");		//分录
        fieldKeys.add("entryentity.benefcostcenter");		//受益成本中心
        fieldKeys.add("entryentity.costobject");		//成本核算对象
        fieldKeys.add("entryentity.matnum");		//物料长代码
        fieldKeys.add("entryentity.matauxpty");		//物料特征
        fieldKeys.add("entryentity.materialgroup");		//物料组（标准）
        fieldKeys.add("appnum");
	}    
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// The validator rejects records with no cost account, so costaccount is read here
			// without a null check.
			DynamicObject costAccount = (DynamicObject) dataEntity.get("costaccount");
            long costAccountId = costAccount.getLong("id");
            //当前期间数据
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriodByApp(costAccountId, dataEntity.getString("appnum"));
            // Throwing here aborts the whole operation for every record in the batch. The
            // validator's errors, by contrast, are attached to single records.
            if (currentPeriod == null || currentPeriod.getDate("begindate")==null) {
            	throw new KDBizException(
						ResManager.loadKDString("失效失败，当前期间数据异常，请检查期间配置。", "DiyCostDriverUnEffectOpPlugin_8", "macc-sca-form", new Object[0]));
			} else {
				dataEntity.set("expperiod", currentPeriod);
				dataEntity.set("expdate", currentPeriod.getDate("begindate"));
				// "F" replaces the "E" status that the validator requires before expiry.
				dataEntity.set("effectstatus", "F");
				// Each record is saved on its own inside the loop, so records earlier in the batch
				// are updated before a later one can throw.
				SaveServiceHelper.update(dataEntity);
			}
		}
	}	
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		  e.addValidator(new DiyCostDriverUnEffectValidator());
	}
	
	/**
	     * 根据组织和应用判断当前单据是否启用有效期控制
	     * 
	     * @param orgId   组织
	     * @param appId   应用
	     */
	    private boolean isEnableEffectByOrg(Long orgId, String appId)
	    {
	        // Reads the organisation's validity-control switch for the sca_diycostdriver form, the
	        // same call the validator makes inline.
	        return SysParamHelper.getEnableEffectByOrg(orgId, appId, "sca_diycostdriver");
	    }
	
}
