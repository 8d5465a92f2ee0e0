/*
 * A chained-setter bean of the job facts stored with each vApp savepoint. The child backup object
 * UUIDs are kept as one string, and the extra getter splits that string into a list.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job facts a vApp savepoint keeps as JSON in its source item metadata, with the backup objects of the vApp's VMs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VappMetadata {

    private String jobName;
    private String jobUuid;
    private Boolean useJobRetention;
    private DateTime expired;
    private DateTime copied;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    /**
     * The UUIDs of the backup objects of the vApp's VMs, comma-separated.
     */
    private String childBackupObjectUuids;

    public List<String> getChildBackupObjectUuidList() {
        // Builds a new mutable list on each call. Null or empty gives an empty list, and "a,b"
        // gives [a, b]. split keeps inner empty parts, so "a,,b" gives [a, , b], but it drops
        // trailing ones, so "a," gives [a]. Spaces are not trimmed.
        return childBackupObjectUuids == null || childBackupObjectUuids.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(childBackupObjectUuids.split(",")));
    }
}
