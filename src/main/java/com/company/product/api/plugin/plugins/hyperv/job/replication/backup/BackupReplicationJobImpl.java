/*
 * Bean with chained setters for a replication run whose source is a backup rather than a live VM.
 * It reads a backup object from the source repository and writes a replica VM to the target host,
 * placed by the backup recovery mapping. Two savepoint uuids are kept apart, one for the backup
 * side and one for the replica side.
 */
package com.company.product.api.plugin.plugins.hyperv.job.replication.backup;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.BackupRecoveryMappingInfo;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Replicates a Hyper-V VM from one of its backups to a replica on the target host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupReplicationJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private String timestampFormat;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private JobObjectInfo sourceBackupObject;
    private PluginBackupRepository sourceBackupRepository;
    private String lastBackupSavepointUuid;
    private TargetHostInfo targetHostInfo;
    private String targetVmName;
    private JobObjectInfo targetVm;
    private String lastSavepointUuid;
    private BackupRecoveryMappingInfo mappingInfo;
    private boolean encryptData;
    private boolean convertToThinDisk;
    private boolean profilingEnabled;
    private int disksToProcess;
    /**
     * Boxed, so it can be null, while disksToProcess is a plain int that reads 0 when never set.
     */
    private Long bandwidthLimit;
    private byte[] customState;
}
