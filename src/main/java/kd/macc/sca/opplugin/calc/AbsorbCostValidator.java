/*
 * Validates absorbed-cost bills when they are submitted or unaudited, and on submit fills in
 * missing process entry references. The per-bill loop requires, on submit, a non-empty entry
 * collection and a period equal to the current period of the bill's cost account. On unaudit, it
 * rejects a period earlier than that current period. After the loop, and only on submit with
 * process costing enabled, each bill lacking a process entry is matched by operation number and
 * process sequence against its cost object's process structure. The matched entry is then set on
 * the bill.
 */
package kd.macc.sca.opplugin.calc;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class AbsorbCostValidator extends AbstractValidator {
    @Override
    @SdkDeprecated
    public void validate() {
        // Ends up holding the first non-empty cost account id among the bills. Only this id
        // decides whether process costing applies to the whole batch.
        Long costaccountId = 0L;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取第一个成本核算体系
            if (CadEmptyUtils.isEmpty(costaccountId)) {
                costaccountId = dataEntity.getDataEntity().getLong("costaccount.id");
            }
            // 操作为“提交”时
            if (getOperateKey().equalsIgnoreCase("submit")) {
                // 明细分录为空时提示“单据{单据号}明细分录未填写，请填写。”
                DynamicObjectCollection col = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                if (null == col || col.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”明细分录未填写，请填写。",
                            "AbsorbCostValidator_3", "macc-sca-form"), dataEntity.getBillNo()));
                }

                DynamicObject period = dataEntity.getDataEntity().getDynamicObject("period");

                Long costAccountId = dataEntity.getDataEntity().getLong("costaccount.id");
                // The current period is looked up per bill from that bill's own cost account, not
                // from the first-account id above.
                DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                // 期间与本成本核算体系的当前期间不一致时提示“单据{单据号}期间非当前期间，不能提交。”
                if (null != currPeriod && PeriodHelper.compare2period(period, currPeriod) != 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”期间非当前期间，不能提交。",
                            "AbsorbCostValidator_6", "macc-sca-form"), dataEntity.getBillNo()));
                }
            } else if (getOperateKey().equalsIgnoreCase("unaudit")) {
                // 操作为“退审”时
                DynamicObject period = dataEntity.getDataEntity().getDynamicObject("period");

                Long costAccountId = dataEntity.getDataEntity().getLong("costaccount.id");
                DynamicObject currPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                // 期间早于本成本核算体系的当前期间时提示“单据{单据号}期间比当前结账期间小，不能反审核。”
                if (null != currPeriod && PeriodHelper.compare2period(period, currPeriod) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”期间比当前结账期间小，不能反审核。",
                            "AbsorbCostValidator_4", "macc-sca-form"), dataEntity.getBillNo()));
                }
            }
        }

        // 如果操作是提交
        if (getOperateKey().equalsIgnoreCase("submit")) {
            // 成本核算体系启用工序成本时，对工序为空的单据按成本对象+工序号+序列号匹配工序结构明细，将工序赋值到单据上；找不到时提示重新录入
            boolean enableProcess = ProcessCostHelper.isEnableProcessCost(costaccountId);
            if (!enableProcess) {
                // 没有开启,跳过
                return;
            }
            // Collects only the cost objects of bills with no process entry, so the structure
            // query covers just those.
            Set<Long> costobjectIds = new HashSet<>(10);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dyn = dataEntity.getDataEntity();
                if (dyn.getDynamicObject("processentryid") == null) {
                    costobjectIds.add(dyn.getLong("costobject.id"));
                }
            }
            // No bill lacks a process entry, so there is nothing to fill and the structure query
            // is skipped.
            if (costobjectIds.isEmpty()) {
                return;
            }
            // 获取 工序结构信息
            Map<Long, List<ProcessStructInfo>> processInfoMap = ProcessCostHelper.getProcessInfoMap(costobjectIds);

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dyn = dataEntity.getDataEntity();
                String oprno = dyn.getString("oprno");
                String processseq = dyn.getString("processseq");
                if (dyn.getDynamicObject("processentryid") == null) {
                    // 工序为空
                    Long costobjectId = dyn.getLong("costobject.id");
                    List<ProcessStructInfo> infos = processInfoMap.get(costobjectId);
                    // A cost object with no process structure adds no error, and the bill is left
                    // as it is.
                    if (null != infos) {
                        if (StringUtils.isBlank(oprno) || StringUtils.isBlank(processseq)) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("通过序列号和工序号未找到工单对应的工序行信息，请重新录入。",
                                            "AbsorbCostValidator_5", "macc-sca-form"));
                            // 没有工序,重新录入
                        }
                        // 工序号@序列号
                        String key = String.format("%s@%s", oprno, processseq);
                        boolean isFind = false;
                        for (ProcessStructInfo info : infos) {
                            String key1 = String.format("%s@%s", info.getOprno(), info.getProcessseq());
                            if (key.equals(key1)) {
                                // 找到工序,赋值
                                isFind = true;
                                // The match is written onto the bill's data entity, so the process
                                // entry is carried into the rest of the operation.
                                dyn.set("processentryid", info.getProcessentryid());
                                break;
                            }
                        }
                        // A bill whose key matches no structure entry gets the same re-entry
                        // message as a bill with a blank operation number or sequence.
                        if (!isFind) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("通过序列号和工序号未找到工单对应的工序行信息，请重新录入。",
                                            "AbsorbCostValidator_5", "macc-sca-form"));
                        }
                    }
                }
            }
        }
    }
}
