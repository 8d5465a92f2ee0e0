package com.company.product.hypervisors.vcloud.job.run.action.job.state;

import java.util.HashMap;
import java.util.Map;

/**
 * Job-level state of a vCloud recovery: the identifier of the machine recovered for each source vid.
 */
public class VcloudRecoveryActionState {

    private final Map<String, String> targetIdentifierMap = new HashMap<>();

    public synchronized void addToTargetIdentifierMap(String sourceVid, String targetIdentifier) {
        targetIdentifierMap.put(sourceVid, targetIdentifier);
    }
}
