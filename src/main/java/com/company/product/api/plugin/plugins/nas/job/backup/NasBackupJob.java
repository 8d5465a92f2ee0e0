/*
 * Bean with chained setters for one file share backup run. The share, its folders and its metadata
 * form the source, and the repository and backup object form the target, with a transporter on
 * each side. Unlike the VM backup job, it has no change-tracking fallback, application-aware or
 * clustered settings and no bandwidth limit.
 */
package com.company.product.api.plugin.plugins.nas.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backs up folders of one file share into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class NasBackupJob implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private String timestampFormat;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private FileShareHostInfo fileShareHostInfo;
    private List<String> sourceFolders;
    private byte[] sourceFileShareMetadata;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo targetBackupObject;
    private String lastSavepointUuid;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private boolean encryptData;
    private boolean profilingEnabled;
    /**
     * blockSize is boxed and may be null; disksToProcess below is a plain int that reads 0 when
     * never set.
     */
    private Integer blockSize;
    private int disksToProcess;
    private byte[] customState;
}
