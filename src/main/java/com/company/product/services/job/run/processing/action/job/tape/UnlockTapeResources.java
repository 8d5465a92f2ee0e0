/*
 * Post-run action that releases the locks gathered during a tape job run. It reads the
 * TapeCartridgeExecutionOrderState from the run context and passes its LockContainer to the lock
 * service. Any failure is reported to the alerter and returned as a failed response.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.util.lock.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>Unlock all acquired resources.</p>
 *
 */
@Component(UnlockTapeResources.BEAN_NAME)
@Scope("prototype")
public class UnlockTapeResources
        extends AbstractJobTapeAction
        implements SupportsPostRun {

    /**
     * The Spring registered BEAN name.
     */
    public static final String BEAN_NAME = "UnlockTapeResources";

    // ----------------------------
    // Autowired & Fields
    // ----------------------------

    /**
     * Service used to release the acquired locks.
     */
    @Autowired
    protected LockService lockService;

    // ----------------------------
    // Methods
    // ----------------------------

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // The state's setLocks merges each container acquired during the run into one, so this
            // single unlock call covers all of them.
            TapeCartridgeExecutionOrderState tapeCartridgeState = request.getContext().getActionState(TapeCartridgeExecutionOrderState.class);
            lockService.unlock(tapeCartridgeState.getLocks());

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Catching Throwable means any error, including one raised while reading the state,
            // ends as a failed response rather than escaping postRun.
            alerter.error(t);
            return RunJobActionResponse.failed(Lang.get("services.tape.job.unlock.resources.failed"));
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // Fixed weight; the passed context is not consulted.
        return 1;
    }
}
