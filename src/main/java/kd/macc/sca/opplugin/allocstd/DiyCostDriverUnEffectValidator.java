/*
 * Checks each record before it may expire and attaches a fatal error to any that fail. The checks
 * run in a fixed order: org, cost account and cost driver must be set; the cost account must have
 * a current period for the record's appnum; validity control must be enabled for the org; the
 * status must be "E"; and the current period is compared with the effect period. Each failed check
 * records one message and skips to the next record, so a record never gets more than one error.
 */
package kd.macc.sca.opplugin.allocstd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.SysParamHelper;

public class DiyCostDriverUnEffectValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extDataEntity : dataEntities) {
        	DynamicObject dataEntity = extDataEntity.getDataEntity();
        	DynamicObject accountOrg = (DynamicObject) dataEntity.get("org");
        	DynamicObject costAccount = (DynamicObject) dataEntity.get("costaccount");
        	DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
            DynamicObject effectPeriod = (DynamicObject) dataEntity.get("effectperiod");
            // The later lookups dereference these three objects, so they are checked before any of
            // them is used.
            if (accountOrg == null || costAccount == null || costDriver == null) {
            	addFatalErrorMessage(extDataEntity,
	                        ResManager.loadKDString("失效失败，“核算组织”、“成本账簿”、“成本动因”未填写。", "DiyCostDriverUnEffectOpPlugin_5", "macc-sca-form", new Object[0]));
            	continue;
			}
            long costAccountId = costAccount.getLong("id");
            //当前期间数据
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriodByApp(costAccountId, dataEntity.getString("appnum"));
            // Unlike the plugin, this check does not look at begindate, so a period with no begin
            // date still passes here.
            if (currentPeriod == null) {
            	addFatalErrorMessage(extDataEntity,
	                    ResManager.loadKDString("失效失败，所选成本账簿不存在当前核算期间。", "DiyCostDriverUnEffectOpPlugin_6", "macc-sca-form", new Object[0]));
            	continue;
			}
            String status = dataEntity.getString("effectstatus");
            //校验是否启用有效期
            boolean isValidityCheck = SysParamHelper.getEnableEffectByOrg(accountOrg.getLong("id"), 
            		dataEntity.getString("appnum"), 
            		"sca_diycostdriver");
            if (!isValidityCheck) 
            {
                addFatalErrorMessage(extDataEntity,
                    ResManager.loadKDString("失效失败，当前单据未启用有效期控制。", "DiyCostDriverUnEffectOpPlugin_7", "macc-sca-form", new Object[0]));
                continue;
            }else 
            	if (!"E".equals(status)) 
                {
                    addFatalErrorMessage(extDataEntity,
                            ResManager.loadKDString("失效失败，单据状态不为“已生效”。", "DiyCostDriverUnEffectOpPlugin_3", "macc-sca-form", new Object[0]));
	                    continue;
                }
            else 
        		if (PeriodHelper.compare2period(currentPeriod, effectPeriod) < 0) 
    		    {
        		    addFatalErrorMessage(extDataEntity,
                          ResManager.loadKDString("失效失败，单据生效期间应小于当前期间。", "DiyCostDriverUnEffectOpPlugin_4", "macc-sca-form", new Object[0]));
                          continue;
    		    }
        }
	}
}
