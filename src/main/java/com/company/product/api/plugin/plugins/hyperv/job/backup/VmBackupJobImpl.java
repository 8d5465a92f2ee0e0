/*
 * Bean with chained setters that describes one Hyper-V VM backup run and is filled before
 * execution. The source side holds the host, the VM and a transporter. The target side holds the
 * repository, the backup object and a transporter. The many modes and flags tune transfer, change
 * tracking, application-aware processing and which blocks are skipped.
 */
package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backs up one Hyper-V VM into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmBackupJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private String timestampFormat;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private HypervHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    /**
     * Written together with sourceVm by the two-argument setter below, so the pair can be set in
     * one step.
     */
    private boolean clustered;
    private byte[] sourceVmMetadata;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo targetBackupObject;
    private String lastSavepointUuid;
    private VmBackupMappingInfo vmMappingInfo;
    private Credential credential;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORTER_MODE transporterMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private boolean useAppAwareProcessing;
    private boolean enableAppAwareAgentMode;
    private boolean ignoreAppAwareProcessingFailure;
    private boolean encryptData;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean checkSkipUnusedBlocks;
    private boolean profilingEnabled;
    /**
     * Boxed, so it can be null as well as a size.
     */
    private Integer blockSize;
    /**
     * Plain int, so a value never set reads as 0.
     */
    private int disksToProcess;
    /**
     * Boxed, so it can be null, unlike disksToProcess.
     */
    private Long bandwidthLimit;
    private byte[] customState;

    /**
     * Sets the VM and its clustered flag in one call and returns this, so setters can keep
     * chaining.
     */
    public VmBackupJobImpl setSourceVm(JobObjectInfo sourceVm, boolean clustered) {
        this.sourceVm = sourceVm;
        this.clustered = clustered;
        return this;
    }
}
