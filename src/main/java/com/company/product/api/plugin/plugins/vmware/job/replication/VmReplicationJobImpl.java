/*
 * Mutable description of one replication run, filled through chained setters: source and target
 * hosts and transporters, the replica host, VM identity and naming, placement mapping, diff
 * tracking choices, processing and transfer options, real-time endpoints and retention, retry
 * settings, and the locks it carries.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Replicates one VMware VM to a replica, optionally as real-time replication.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private String timestampFormat;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private VmwareHypervisorHostInfo sourceHostInfo;
    private TargetHostInfo targetHostInfo;
    /**
     * A second TargetHostInfo beside targetHostInfo; each carries its own type and identifier.
     */
    private TargetHostInfo replicaHostInfo;
    private JobObjectInfo sourceVm;
    private String targetVmName;
    private JobObjectInfo targetVm;
    private String lastSavepointUuid;
    private VmReplicationMappingInfo vmMappingInfo;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORTER_MODE transporterMode;
    /**
     * Enum fields, null until set.
     */
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private boolean encryptData;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean checkSkipUnusedBlocks;
    private boolean profilingEnabled;
    private boolean skipVmwareToolOudatedCheck;
    private boolean skipCustomUuidGeneration;
    /**
     * blockSize is boxed and null until set; disksToProcess, retryCount and retryDelay are
     * primitives that default to 0.
     */
    private Integer blockSize;
    private int disksToProcess;
    private Long bandwidthLimit;
    /**
     * realtimeReplication and syncPhaseOfRealtimeReplication are separate flags, each false unless
     * set.
     */
    private boolean realtimeReplication;
    private boolean syncPhaseOfRealtimeReplication;
    private RealtimeReplicationRetentionInfo realtimeReplicationRetentionInfo;
    private int retryCount;
    private int retryDelay;
    /**
     * Lock objects carried with the job, one for the replica and one for the transporter.
     */
    private Lock replicaExclusiveLock;
    private Lock transporterExclusiveLock;
    /**
     * Endpoints of the two real-time daemons, each a host and port pair.
     */
    private RealtimeReplicationHostInfo ioFilterDaemonHostInfo;
    private RealtimeReplicationHostInfo journalServiceHostInfo;
    /**
     * The setter stores this array by reference.
     */
    private byte[] customState;
}
