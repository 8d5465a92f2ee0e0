/*
 * Requests discovery across all backup repositories. It holds a primary discovery type, a fallback
 * type, and a flag for skipping when a transporter is busy with a job. The defaults are FULL with
 * a REFRESH fallback and no skipping. Two static builders preset the async mode and
 * skip-on-lock-fail.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

public class DiscoverAllBackupRepositoryRequest extends AsyncSupportedRequest {

    /**
     * Reuses the enum from DiscoverBackupRepositoryRequest, so single-repository and
     * all-repository discovery share the same FULL and REFRESH values.
     */
    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType;
    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType;
    private boolean skipOnTransporterBusyWithJob;

    public DiscoverAllBackupRepositoryRequest() {
        this.discoveryType = DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL;
        this.discoveryFallbackType = DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH;
        this.skipOnTransporterBusyWithJob = false;
    }

    /**
     * Starts from the constructor defaults, FULL with a REFRESH fallback, then sets async to true
     * and skipOnLockFail to true.
     */
    public static DiscoverAllBackupRepositoryRequest buildAsyncIgnoreLocks() {
        // The inherited setters are typed to return the base request, so a cast restores this
        // class. The cast succeeds as long as those setters return the same object they were
        // called on.
        return (DiscoverAllBackupRepositoryRequest) new DiscoverAllBackupRepositoryRequest().setAsync(true).setSkipOnLockFail(true);
    }

    /**
     * Same as buildAsyncIgnoreLocks, except that async is false.
     */
    public static DiscoverAllBackupRepositoryRequest buildSyncIgnoreLocks() {
        return (DiscoverAllBackupRepositoryRequest) new DiscoverAllBackupRepositoryRequest().setAsync(false).setSkipOnLockFail(true);
    }

    public DiscoverBackupRepositoryRequest.DISCOVERY_TYPE getDiscoveryType() {
        return discoveryType;
    }

    public DiscoverAllBackupRepositoryRequest setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType) {
        this.discoveryType = discoveryType;
        return this;
    }

    public DiscoverBackupRepositoryRequest.DISCOVERY_TYPE getDiscoveryFallbackType() {
        return discoveryFallbackType;
    }

    public DiscoverAllBackupRepositoryRequest setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType) {
        this.discoveryFallbackType = discoveryFallbackType;
        return this;
    }

    public boolean isSkipOnTransporterBusyWithJob() {
        return skipOnTransporterBusyWithJob;
    }

    public DiscoverAllBackupRepositoryRequest setSkipOnTransporterBusyWithJob(boolean skipOnTransporterBusyWithJob) {
        this.skipOnTransporterBusyWithJob = skipOnTransporterBusyWithJob;
        return this;
    }
}
