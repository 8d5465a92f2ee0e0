/*
 * Request to discover all drives. It extends the async-capable request base rather than the drive
 * request base, so it keeps its own job and skip-locking fields.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

public class DiscoverAllTapeDriveRequest extends AsyncSupportedRequest {

    private Job job;
    private boolean skipLocking;

    /**
     * Builds a synchronous request marked as user-initiated. setJob returns void, so it cannot be
     * chained and is called on its own line, while setSkipLocking returns this.
     */
    public static DiscoverAllTapeDriveRequest createSyncRequest(boolean skipLocking, Job job) {
        DiscoverAllTapeDriveRequest request = new DiscoverAllTapeDriveRequest();
        request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.USER);
        request.setJob(job);
        request.setSkipLocking(skipLocking);
        return request;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public boolean isSkipLocking() {
        return skipLocking;
    }

    public DiscoverAllTapeDriveRequest setSkipLocking(boolean skipLocking) {
        this.skipLocking = skipLocking;
        return this;
    }
}
