/*
 * Reports a disk mount either as a list of mount paths or as a failure with a reason; each
 * constructor fills one side and leaves the other empty.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;

import java.util.Collections;
import java.util.List;

import lombok.ToString;

/**
 * Outcome of mounting the disks of a disk mount session into a machine: the mount paths of the
 * mounted volumes, or the reason of a failure. It is the result of the mount operation.
 */
@ToString
public class DiskMountResponse extends Result {

    private final boolean error;
    private final String reason;
    private final List<String> volumes;

    /**
     * Success: error is false and reason null, and the volume list is kept as passed.
     */
    public DiskMountResponse(List<String> volumes) {
        this.error = false;
        this.reason = null;
        this.volumes = volumes;
    }

    /**
     * Failure: volumes is always an empty immutable list, while the error flag is stored as given.
     */
    public DiskMountResponse(boolean error, String reason) {
        this.error = error;
        this.reason = reason;
        this.volumes = Collections.emptyList();
    }

    public boolean isError() {
        return error;
    }

    public String getReason() {
        return reason;
    }

    public List<String> getVolumes() {
        return volumes;
    }
}
