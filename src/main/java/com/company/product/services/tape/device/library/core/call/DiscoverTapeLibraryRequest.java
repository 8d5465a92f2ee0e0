/*
 * Request to discover a single tape library, with a chosen discovery depth.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.call.DiscoverDeviceRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

public class DiscoverTapeLibraryRequest extends DiscoverDeviceRequest {

    /**
     * FULL is the default for new instances; AUTO is what the job factory picks.
     */
    public enum TYPE {FULL, AUTO}

    /**
     * Job-driven discovery: AUTO depth, synchronous, SYSTEM initiator, and locking skipped,
     * presumably because the job has already taken the lock.
     */
    public static DiscoverTapeLibraryRequest createJobRequest(Job job, TapeLibrary tapeLibrary) {
        DiscoverTapeLibraryRequest request = new DiscoverTapeLibraryRequest();

        request.setJob(job);
        request.setTapeLibrary(tapeLibrary);
        request.setType(TYPE.AUTO);
        request.setAsync(false);
        request.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        request.setSkipLocking(true);

        return request;
    }

    /**
     * Stays FULL unless it is set or the job factory is used.
     */
    private TYPE type = TYPE.FULL;

    public TapeLibrary getTapeLibrary() {
        // The library is stored as the parent's generic device and cast back here; a device of
        // another type set through the parent would fail this cast.
        return (TapeLibrary) getDevice();
    }

    public DiscoverTapeLibraryRequest setTapeLibrary(TapeLibrary tapeLibrary) {
        setDevice(tapeLibrary);
        return this;
    }

    public DiscoverTapeLibraryRequest.TYPE getType() {
        return type;
    }

    public DiscoverTapeLibraryRequest setType(DiscoverTapeLibraryRequest.TYPE type) {
        this.type = type;
        return this;
    }
}
