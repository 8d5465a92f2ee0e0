/*
 * Holds counts for one discovery item, identified by its HvType: inventory, backup, replica and
 * realtime replica totals, plus a job count map keyed by Job.TYPE. Only the constructor sets these
 * values, and they are read back through getters, since the class has no setters.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;

import java.util.Map;

public class DiscoveryItemInfoResponse {
    
    private CommonConstants.HvType hvType;
    private long                   inventoryCount;
    private long                   backupCount;
    private long                   replicaCount;
    private Map<Job.TYPE, Integer> jobCount;
    private long                   realtimeReplicaCount;
    
    /**
     * Parameter order differs from field order: the job count map comes fourth, before
     * replicaCount and realtimeReplicaCount, so positional callers must pass arguments in this
     * sequence.
     */
    public DiscoveryItemInfoResponse(CommonConstants.HvType hvType, long inventoryCount, long backupCount,
            Map<Job.TYPE, Integer> jobCount, long replicaCount, long realtimeReplicaCount) {
        super();
        this.hvType = hvType;
        this.inventoryCount = inventoryCount;
        this.backupCount = backupCount;
        this.jobCount = jobCount;
        this.replicaCount = replicaCount;
        this.realtimeReplicaCount = realtimeReplicaCount;
    }
    
    public CommonConstants.HvType getHvType() {
        return hvType;
    }
    
    public long getInventoryCount() {
        return inventoryCount;
    }
    
    public long getBackupCount() {
        return backupCount;
    }
    
    /**
     * Returns the same map reference the constructor received, so a change made to it through
     * either side is visible to both.
     */
    public Map<Job.TYPE, Integer> getJobCount() {
        return jobCount;
    }
    
    public long getReplicaCount() {
        return replicaCount;
    }
    
    public long getRealtimeReplicaCount() {
        return realtimeReplicaCount;
    }
    
}
