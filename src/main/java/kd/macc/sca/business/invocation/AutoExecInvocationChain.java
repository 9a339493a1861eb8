/*
 * Turns the scheme DTO's business-type and operation pairs into executors and runs them against
 * that same DTO, which also carries the scheme log. All executors are built before the first one
 * runs, and every executor runs even after an earlier one returns false. The result is forced to
 * FAIL when any step returned false or when no step set a result, so a scheme whose rows all lack
 * executors ends as FAIL. Otherwise the result set by the executors stays.
 */
package kd.macc.sca.business.invocation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.sca.business.invocation.executor.AutoAICalcMaterialExecutor;
import kd.macc.sca.business.invocation.executor.AutofinishCalclogExecutor;
import kd.macc.sca.business.invocation.executor.CostObjectOperExecutor;
import kd.macc.sca.business.invocation.executor.FactnedOutputOperExecutor;
import kd.macc.sca.business.invocation.executor.MatAllocOperExecutor;
import kd.macc.sca.business.invocation.executor.MatUseCollectOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCcoOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCollectOperExecutor;
import kd.macc.sca.common.enums.SchemeExecuteResultEnum;

/**
 * Runs the rows of an automatic execution scheme in their order: each row's business type and
 * operation pick the executor that handles them. The executors write their lines into the scheme
 * log; a step that did not run marks the whole run as failed, even when a later step succeeds.
 */
public class AutoExecInvocationChain {

    private static final Log logger = LogFactory.getLog(AutoExecInvocationChain.class);

    private final AutoExecSchemeDTO autoExecSchemeDTO;

    public AutoExecInvocationChain(AutoExecSchemeDTO autoExecSchemeDTO) {
        this.autoExecSchemeDTO = autoExecSchemeDTO;
    }

    public void exec() {
        // Executors are collected first and later run in scheme row order.
        List<Executor> executors = new ArrayList<>(autoExecSchemeDTO.getEntityAndOperKeyList().size());
        for (String[] entityAndOperKey : autoExecSchemeDTO.getEntityAndOperKeyList()) {
            // Each pair holds the business type at index 0 and the operation key at index 1, so
            // every element needs at least two entries.
            Executor executor = getExecutor(entityAndOperKey[0], entityAndOperKey[1]);
            if (executor == null) {
                logger.info(String.format("自动执行方案：业务类型%s的操作%s没有执行器，跳过。", entityAndOperKey[0], entityAndOperKey[1]));
                // A skipped row is only logged and does not by itself change the run result.
                continue;
            }
            executors.add(executor);
        }
        boolean allRan = true;
        for (Executor executor : executors) {
            if (!executor.execute(autoExecSchemeDTO)) {
                allRan = false;
            }
        }
        if (!allRan || autoExecSchemeDTO.getSchemeLog().getExecuteResult() == null) {
            autoExecSchemeDTO.getSchemeLog().setExecuteResult(SchemeExecuteResultEnum.FAIL.getValue());
        }
    }

    /**
     * The executor of a business type (the scheme row's businesstype) and operation number; a row without
     * an operation has none.
     */
    private Executor getExecutor(String entityName, String operKey) {
        // Checked before the switch, because switching on a null string throws
        // NullPointerException. An empty operation key also yields no executor.
        if (entityName == null || StringUtils.isEmpty(operKey)) {
            return null;
        }
        switch (entityName) {
            case "cad_costobject":
                return new CostObjectOperExecutor(operKey);
            case "cad_factnedoutputbill":
                return new FactnedOutputOperExecutor(operKey);
            // The sca and aca variants share one executor class, which receives the entity name as
            // well as the operation.
            case "sca_matusecollect":
            case "aca_matusecollect":
                return new MatUseCollectOperExecutor(entityName, operKey);
            case "sca_mfgfeebill":
            case "aca_mfgfeebill":
            case "cad_mfgfeebill":
                return new MfgFeeCollectOperExecutor(entityName, operKey);
            case "sca_matalloc":
            case "aca_matalloc":
                return new MatAllocOperExecutor(entityName, operKey);
            case "cad_mfgfeeallocco":
                return new MfgFeeCcoOperExecutor(entityName, operKey);
            case "sca_finishcalwizards":
                return new AutofinishCalclogExecutor(entityName, operKey);
            case "cad_aiautocalcmatrange":
                return new AutoAICalcMaterialExecutor(entityName, operKey);
            // Unknown business types return null, and exec skips them.
            default:
                return null;
        }
    }
}
