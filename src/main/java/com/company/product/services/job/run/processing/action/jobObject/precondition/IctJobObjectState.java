/*
 * Immutable: the response is fixed at construction and may be null, which the snapshot removal
 * action treats the same as a response without flags.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * Holds the ICT response of the job object's precondition check, so later actions of the same run
 * can read it from the job object context.
 */
public class IctJobObjectState {
    private final RunIctOnSourceObjectResponse lastResponse;

    public IctJobObjectState(RunIctOnSourceObjectResponse lastResponse) {
        this.lastResponse = lastResponse;
    }

    public RunIctOnSourceObjectResponse getLastResponse() {
        return lastResponse;
    }
}
