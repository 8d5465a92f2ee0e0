/*
 * A mutable implementation of the backup copy job. Lombok makes a getter for every field, which
 * covers the interface methods, including isFullBackup for the boolean. Lombok also makes chained
 * setters, and setCustomState returns this as the stateful job contract requires. The class holds
 * more than the interface exposes, such as transporters, encryption, bandwidth and full backup
 * mode.
 */
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class BackupCopyJobImpl implements BackupCopyJob {
    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    /**
     * A primitive int, so it is zero until it is set.
     */
    private int disksToProcess;
    private PluginBackupDataStorage sourceBackupDataStorage;
    private JobObjectInfo sourceBackupObject;
    private String sourceSavepointIdentifier;
    /**
     * Raw byte arrays are kept out of toString so that logs do not dump them.
     */
    @ToString.Exclude
    private byte[] sourceSavepointMetadata;
    private PluginBackupDataStorage targetBackupDataStorage;
    private JobObjectInfo targetBackupObject;
    private String previousTargetSavepointIdentifier;
    private String internalSourceIdentifier;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private boolean profilingEnabled;
    /**
     * Boxed, so unlike the primitive flags it can be null when no limit is set.
     */
    private Long bandwidthLimit;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;
    @ToString.Exclude
    private byte[] customState;
}
