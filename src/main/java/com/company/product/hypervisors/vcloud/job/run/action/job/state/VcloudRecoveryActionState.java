/*
 * Holds, for one job run, a map from source vid to the identifier of the recovered machine. of()
 * gives every caller that shares a JobRunContext the same instance.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job.state;

import com.company.product.services.job.run.jobRunner.JobRunContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Job-level state of a vCloud recovery: the identifier of the machine recovered for each source vid.
 */
public class VcloudRecoveryActionState {

    private final Map<String, String> targetIdentifierMap = new HashMap<>();

    /**
     * The state of the job run, registered in its context by the first job object that asks for it.
     */
    public static VcloudRecoveryActionState of(JobRunContext context) {
        // Locking the context makes lookup and registration one step, so two threads asking at
        // once cannot each add a state.
        synchronized (context) {
            VcloudRecoveryActionState state = context.getActionState(VcloudRecoveryActionState.class);
            if (state == null) {
                state = new VcloudRecoveryActionState();
                context.addActionState(state);
            }
            return state;
        }
    }

    /**
     * A later call for the same source vid replaces the earlier identifier.
     */
    public synchronized void addToTargetIdentifierMap(String sourceVid, String targetIdentifier) {
        targetIdentifierMap.put(sourceVid, targetIdentifier);
    }
}
