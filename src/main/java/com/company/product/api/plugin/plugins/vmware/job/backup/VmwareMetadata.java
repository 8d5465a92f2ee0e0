/*
 * Plain mutable holder with chained setters; every field starts null, the Boolean retention flag
 * included, so readers have to handle absence.
 */
package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import java.util.Map;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts a VMware savepoint keeps as JSON in its source item metadata, and where the VM lived
 * when it was saved: the vids of its resource pool, host or cluster (the LU), its folder and the
 * datastore of its configuration, the datastore of each disk and the network of each NIC, keyed by
 * the disk or NIC identifier.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmwareMetadata {

    private String jobName;
    private String jobUuid;
    private Boolean useJobRetention;
    /**
     * Joda DateTime values, null until set.
     */
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private String luVid;
    private String folderVid;
    private String configurationDatastoreVid;
    /**
     * Lombok setters keep the given maps by reference, so later changes to them by a caller show
     * through here.
     */
    private Map<String, String> diskMap;
    private Map<String, String> nicMap;
}
