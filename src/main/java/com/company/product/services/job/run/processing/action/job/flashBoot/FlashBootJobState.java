/*
 * Mutable holder for a job run's flash-boot phase, kept as action state on the run context and
 * read and changed by the analyze and wait actions. It also carries a map of lock containers keyed
 * by Long id.
 */
package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.util.lock.model.LockContainer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FlashBootJobState {

    public enum STATE {
        STARTING,
        RUNNING_VMS,
        DISCARDING,
        FAILED;
    }

    private STATE state;

    private final Map<Long, LockContainer> jobObjectLocks;

    public FlashBootJobState(STATE state) {
        this.state = state;
        // The synchronized wrapper guards single calls. Iterating over it still needs a manual
        // lock on the map.
        this.jobObjectLocks = Collections.synchronizedMap(new HashMap<Long, LockContainer>());
    }

    public STATE getState() {
        return state;
    }

    public Map<Long, LockContainer> getJobObjectLocks() {
        return jobObjectLocks;
    }

    public void setState(STATE state) {
        this.state = state;
    }

}
