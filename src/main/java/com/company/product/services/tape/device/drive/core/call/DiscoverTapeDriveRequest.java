/*
 * Discovery request for a single drive. The drive is stored in the parent's generic device slot,
 * and typed accessors wrap it, so callers read and write a TapeDrive instead of a plain device.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.call.DiscoverDeviceRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

public class DiscoverTapeDriveRequest extends DiscoverDeviceRequest {

    /**
     * Builds a synchronous refresh request. The caller supplies the initiator and the skip-locking
     * choice; the all-drives factory instead fixes the initiator to USER.
     */
    public static DiscoverTapeDriveRequest createSyncRefreshRequest(Job job,
                                                                    TapeDrive tapeDrive,
                                                                    AbstractRequest.INITIATOR initiator,
                                                                    boolean skipLocking) {
        DiscoverTapeDriveRequest request = new DiscoverTapeDriveRequest();
        request.setTapeDrive(tapeDrive);
        request.setAsync(false).setInitiator(initiator);
        request.setJob(job);
        request.setSkipLocking(skipLocking);
        return request;
    }

    /**
     * Builds this request from an existing generic discovery request by handing it to the parent
     * constructor.
     */
    public DiscoverTapeDriveRequest(DiscoverDeviceRequest request) {
        super(request);
    }

    public DiscoverTapeDriveRequest() {
    }

    /**
     * Casts the stored device, so a device of another type set through the parent's setDevice
     * makes this getter throw ClassCastException.
     */
    public TapeDrive getTapeDrive() {
        return (TapeDrive) getDevice();
    }

    public DiscoverTapeDriveRequest setTapeDrive(TapeDrive tapeDrive) {
        setDevice(tapeDrive);
        return this;
    }
}
