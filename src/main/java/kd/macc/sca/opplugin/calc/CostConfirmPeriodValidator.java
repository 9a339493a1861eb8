/*
 * Checks each confirmation's period against the current period of its cost book, adding one error
 * per failing bill.
 */
package kd.macc.sca.opplugin.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 成本确认单只能在成本账簿的当前期间确认
 */
public class CostConfirmPeriodValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject costConfirm = dataEntity.getDataEntity();
            DynamicObject period = costConfirm.getDynamicObject("period");
            // Looks up the current period once per bill, with no caching across bills.
            DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costConfirm.getLong("costaccount.id"));
            // Compares period ids, and a missing period on either side also fails. For example,
            // period id 5 against current period 6 reports the bill number.
            if (period == null || currPeriod == null || period.getLong("id") != currPeriod.getLong("id")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本确认单“%s”的期间不是成本账簿的当前期间，不能确认。",
                        "CostConfirmPeriodValidator_0", "macc-sca-opplugin"), costConfirm.getString("billno")));
            }
        }
    }
}
