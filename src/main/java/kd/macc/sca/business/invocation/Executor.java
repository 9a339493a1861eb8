/*
 * Implemented by the executors that AutoExecInvocationChain.getExecutor picks. A false return
 * makes the chain mark the scheme run as failed.
 */
package kd.macc.sca.business.invocation;

import kd.macc.cad.common.dto.AutoExecSchemeDTO;

/**
 * One business step of an automatic execution scheme: runs its operation for the scheme's orgs and
 * cost accounts and adds its line to the scheme log. Returns whether the step ran.
 */
public interface Executor {

    boolean execute(AutoExecSchemeDTO autoExecSchemeDTO);
}
