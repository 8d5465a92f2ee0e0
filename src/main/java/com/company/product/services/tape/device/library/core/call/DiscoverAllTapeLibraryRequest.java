/*
 * Request to discover all tape libraries, carrying the job and the discovery depth.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.job.management.core.model.Job;

// used for discovery of all tape libraries in a job
public class DiscoverAllTapeLibraryRequest extends AsyncSupportedRequest {

    /**
     * Reuses the per-library discovery TYPE, so the depth choices are FULL and AUTO.
     */
    private DiscoverTapeLibraryRequest.TYPE type;
    private Job job;

    /**
     * Builds a synchronous AUTO discovery with the SYSTEM initiator; setJob returns void, so it is
     * called on its own line before the fluent chain.
     */
    public static DiscoverAllTapeLibraryRequest createSyncRequest(Job job) {
        DiscoverAllTapeLibraryRequest request = new DiscoverAllTapeLibraryRequest();

        request.setJob(job);
        request.setType(DiscoverTapeLibraryRequest.TYPE.AUTO)
                .setAsync(false)
                .setInitiator(AbstractRequest.INITIATOR.SYSTEM);

        return request;
    }

    public DiscoverTapeLibraryRequest.TYPE getType() {
        return type;
    }

    public DiscoverAllTapeLibraryRequest setType(DiscoverTapeLibraryRequest.TYPE type) {
        this.type = type;
        return this;
    }

    public Job getJob() {
        return job;
    }

    /**
     * Not fluent, unlike setType.
     */
    public void setJob(Job job) {
        this.job = job;
    }
}
