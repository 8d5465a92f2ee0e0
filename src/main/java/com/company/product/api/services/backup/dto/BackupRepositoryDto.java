/*
 * Uses one DTO for every repository kind. Shared fields cover identity, state, space and backup
 * counts, then come groups named for each cloud account kind, for devices, and for the self-heal,
 * verification, consolidation and detach schedules. Fields of a group that does not apply stay
 * null, false or 0. The nested enums give the kind, storage layout, running status, pending
 * change, device and connection.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A backup repository as the remote API shows it, and as clients send it to open, create or
 * update one. Stored passwords come back as a placeholder.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryDto {
    /**
     * Both AMAZON_EBS and AMAZON_S3 map to the one set of unprefixed aws, region and bucket
     * fields. The other cloud kinds have prefixed groups.
     */
    public enum TYPE {
        SHARE, LOCAL, NFS_SHARE, AMAZON_EBS, AMAZON_S3, SAAS, DEDUPLICATION_APPLIANCE, WASABI, AZURE_BLOB, BACKBLAZE, S3_COMPATIBLE
    }

    public enum DATA_STORAGE_TYPE {
        FOREVER_INCREMENTAL, INCREMENTAL_WITH_FULL_BACKUPS, SAAS_REPOSITORY
    }

    /**
     * Only self-healing, space reclaim and verification have STOPPING_ constants; UPDATING and
     * REPAIRING have none.
     */
    public enum STATUS {
        NONE, UPDATING, REPAIRING, SELF_HEALING, STOPPING_SELF_HEALING, SPACE_RECLAIM, STOPPING_SPACE_RECLAIM,
        VERIFY_BACKUPS, STOPPING_VERIFY_BACKUPS
    }

    /**
     * Overlaps the createIsPending and importIsPending flags. These are plain fields with no link
     * in this class, so nothing keeps them in step.
     */
    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, IMPORT_PENDING, CHANGE_PENDING
    }

    public enum DEVICE_TYPE {
        DELL_EMC, HPE, NEC_HYDRASTOR
    }

    public enum CONNECTION_TYPE {
        FIBRE_CHANNEL, IP
    }

    private Long id;
    private String vid;
    private String name;
    private String description;
    private TYPE type;
    private DATA_STORAGE_TYPE dataStorageType;
    private ApiConstants.STATE state;
    private STATUS status;
    private CHANGE_STATUS changeStatus;
    private Integer progress;
    private String path;

    private Long size;
    private Long free;
    private Long allocated;
    private Long consumed;
    private Long backupCount;
    private Map<ApiConstants.HvType, Long> hvTypeBackupCount;
    private Map<ApiConstants.HvType, Integer> hvTypeBackupHasRootDiskCount;

    /**
     * Boxed Booleans here can be null, while the primitive flags read false when unset.
     */
    private Boolean attached;
    private Boolean isAccessible;
    private Boolean consistent;
    private Boolean licensed;
    private boolean createIsPending;
    private boolean importIsPending;
    private boolean wasEdited;
    private boolean wasDiscoveredOnce;
    private Boolean preventModification;
    private Boolean maintenanceInterrupted;
    private boolean objectLockSupported;
    private boolean hasImmutableSavepoint;

    private Long transporterId;
    private String transporterVid;
    private String transporterName;
    private ApiConstants.STATE transporterState;
    private Map<String, Boolean> transporterCaps;
    private boolean transporterLockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> transporterLockedReasons;

    private String username;
    private String password;
    private String advancedMountOptions;
    private Long storageSize;
    private Long chunkSize;
    private String volumeType;
    private Boolean autoSize;
    private Boolean isStoreInSeparateFile;
    private ApiConstants.COMPRESSION compression;
    /**
     * compressionRatio and deduplicationRatio are primitive ints that read 0 when unset, beside
     * the boxed compression and deduplication settings.
     */
    private int compressionRatio;
    private Boolean deduplication;
    private int deduplicationRatio;
    private Boolean encryption;
    private String encryptionPassword;
    private boolean enforceExplicitFileSystemSync;
    private boolean runUnderElevatedPrivileges;

    private Long awsAccountId;
    private String awsAccountName;
    private Long regionId;
    private String regionName;
    private Long bucketId;
    private String bucketName;

    private Long wasabiAccountId;
    private String wasabiAccountName;
    private Long wasabiRegionId;
    private String wasabiRegionName;
    private Long wasabiBucketId;
    private String wasabiBucketName;

    private Long azureAccountId;
    private String azureAccountName;
    /**
     * The Azure group stops at the account and azureBlobContainerId, with no region or bucket
     * pair.
     */
    private Long azureBlobContainerId;

    private Long backblazeAccountId;
    private String backblazeAccountName;
    /**
     * The Backblaze and S3-compatible groups keep region names only, with no region id, unlike the
     * Amazon and Wasabi groups.
     */
    private String backblazeRegionName;
    private Long backblazeBucketId;
    private String backblazeBucketName;

    private Long s3CompatibleAccountId;
    private String s3CompatibleAccountName;
    private String s3CompatibleRegionName;
    private Long s3CompatibleBucketId;
    private String s3CompatibleBucketName;

    private DEVICE_TYPE deviceType;
    private CONNECTION_TYPE connectionType;
    private String serverName;
    private String cofcIdentifier;
    private String catalystStoreName;

    /**
     * Each maintenance task has a use flag, a ScheduleDto and an override flag. Detach has both a
     * detach and an attach schedule but no override flag.
     */
    private boolean selfHeal;
    private boolean useSelfHealSchedule;
    private ScheduleDto selfHealSchedule;
    private boolean selfHealOverrideJobs;
    private boolean useVerificationSchedule;
    private ScheduleDto verificationSchedule;
    private boolean verificationOverrideJobs;
    private boolean useConsolidationSchedule;
    private ScheduleDto consolidationSchedule;
    private boolean consolidationOverrideJobs;
    private boolean useDetachSchedule;
    private ScheduleDto detachSchedule;
    private ScheduleDto attachSchedule;
    private boolean deleteAndRecreateOnAttach;

    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;

    /**
     * operationStart is a DateTime that may be null, while operationStartRelative is a primitive
     * long that reads 0 when unset.
     */
    private DateTime operationStart;
    private long operationStartRelative;
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;

    private String localTenantVid;
    private String masterTenantVid;
}
