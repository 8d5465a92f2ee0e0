/*
 * Holds every setting of one physical machine backup as a mutable bean with chained Lombok
 * setters, filled in by the caller before the job runs. The transporter fields, the source machine
 * with its metadata and host info, and the target repository and object describe the endpoints.
 * The disk and volume mappings and the mode enums describe what is copied and how. Nothing is
 * validated here, so an unset field reads as null, false or 0.
 */
package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.generic.job.common.VolumeMappingInfo;
import com.company.product.api.plugin.plugins.physical.transporter.model.PhysicalTransporterHostInfo;

import java.util.Map;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Backs up the volumes of one physical machine through its transporter into a backup repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalBackupJob implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    /**
     * A format pattern string stored apart from the already formatted start date; nothing in this
     * class applies it.
     */
    private String timestampFormat;
    private PhysicalTransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo proxyTransporter;
    private TransporterHostProxyInfo transporterHostProxyInfo;
    private JobObjectInfo sourcePm;
    private byte[] sourcePmMetadata;
    private CollectHostInfoResponse hostInfoResponse;
    private Credential credential;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo targetBackupObject;
    private String lastSavepointUuid;
    /**
     * The map values are Boolean objects, so a reader must handle a null value separately from
     * false.
     */
    private Map<String, Boolean> diskMapping;
    private Map<String, VolumeMappingInfo> volumeMapping;
    /**
     * fullBackup is a primitive that defaults to false, while fullBackupMode is an enum that stays
     * null until set; the two are independent fields.
     */
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORTER_MODE transporterMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private boolean encryptData;
    private boolean profilingEnabled;
    /**
     * Integer wrappers where null means unset; no unit or range is checked here.
     */
    private Integer blockSize;
    private Integer snapshotSize;
    /**
     * A primitive int, so it reads 0 until set.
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
