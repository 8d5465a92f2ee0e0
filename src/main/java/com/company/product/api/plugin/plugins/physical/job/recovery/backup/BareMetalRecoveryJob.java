/*
 * Holds the settings of one bare metal restore as a mutable bean with chained setters. These cover
 * a savepoint of a backup object in the source repository, the transporters on each side, the
 * target host and the disk mapping. The bean validates nothing, so a field never set reads as
 * null, false or 0.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Restores a physical machine backup onto a machine booted from the recovery media.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BareMetalRecoveryJob implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    /**
     * A generic HostInfo, unlike the two transporter fields, which use the transporter host type.
     */
    private HostInfo targetHostInfo;
    private PluginBackupRepository sourceBackupRepository;
    private JobObjectInfo sourceBackupObject;
    /**
     * Picks which savepoint of sourceBackupObject is restored; it is a plain string and is not
     * checked against the object's savepoints.
     */
    private String sourceSavepointIdentifier;
    /**
     * Null until set; the map inside goes from backed-up disk to target disk.
     */
    private BmrMappingInfo mappingInfo;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private boolean profilingEnabled;
    /**
     * A primitive int that reads 0 until set.
     */
    private int disksToProcess;
    /**
     * A Long wrapper; null means no value was given, which differs from 0.
     */
    private Long bandwidthLimit;
    private byte[] customState;
}
