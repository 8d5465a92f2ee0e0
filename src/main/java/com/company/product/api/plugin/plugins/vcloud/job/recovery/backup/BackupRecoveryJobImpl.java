/*
 * Holds the settings of one vCloud VM recovery from backup as a mutable bean with chained setters.
 * It covers the source repository and savepoint, the transporters on each side, the target host
 * with its container type and identifier, and the target VM with its mapping. Nothing is validated
 * here.
 */
package com.company.product.api.plugin.plugins.vcloud.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Recovers a vCloud VM from a savepoint of its backup.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    /**
     * A free string; this class puts no format or length limit on it.
     */
    private String initialAnnotation;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TargetHostInfo targetHostInfo;
    private PluginBackupRepository sourceBackupRepository;
    private JobObjectInfo sourceBackupObject;
    private String sourceSavepointIdentifier;
    /**
     * Kept separately from targetVmName, so the target VM object and the name given to the
     * recovered VM can differ.
     */
    private JobObjectInfo targetVm;
    private String targetVmName;
    private BackupRecoveryMappingInfo mappingInfo;
    /**
     * Boolean wrappers, so null means unset, which is distinct from false.
     */
    private Boolean powerVmOn;
    private Boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORTER_MODE transporterMode;
    /**
     * Primitive flags that default to false when their setters are never called.
     */
    private boolean convertToThinDisk;
    private boolean encryptData;
    /**
     * A primitive int that reads 0 until set.
     */
    private int disksToProcess;
    /**
     * A Long wrapper; null means no value was given, which differs from 0.
     */
    private Long bandwidthLimit;
    /**
     * Opaque bytes of the job's own state that this class never reads.
     */
    private byte[] customState;
}
