/*
 * A chained-setter bean of the job facts stored with each vCloud VM savepoint, plus the VM UUID
 * and a map from NIC to network. Every field reads null when unset.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import java.util.Map;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts and network layout a vCloud VM savepoint keeps as JSON in its source item metadata.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmMetadata {

    private String jobName;
    private String jobUuid;
    private Boolean useJobRetention;
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private String vmUuid;
    /**
     * Each value wraps one network name; a missing key and a null network name both give no name.
     */
    private Map<String, NetworkInfo> nicNetworkMap;

    /**
     * Holds only the network name, which stays null until set.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class NetworkInfo {

        private String networkName;
    }
}
