/*
 * Bundles a job type, the stored custom state bytes and the host to clean up on. All three are set
 * by the one constructor and can be changed through chained setters.
 */
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks the plugin to drop what a stored custom state still holds on the host, for example
 * change tracking data.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CleanupJobRequest {
    private PluginConstants.JOB_TYPE jobType;
    /**
     * The array is stored as passed and not copied.
     */
    private byte[] customState;
    private HostInfo hostInfo;

    public CleanupJobRequest(PluginConstants.JOB_TYPE jobType, byte[] customState, HostInfo hostInfo) {
        this.jobType = jobType;
        this.customState = customState;
        this.hostInfo = hostInfo;
    }
}
