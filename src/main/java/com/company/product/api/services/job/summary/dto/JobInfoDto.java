package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class JobInfoDto {
    private List<SiteRecoveryActionInfoDto> actions;
    private String crState;
    private String crVmPlanned;
    private int diskCount;
    private ApiConstants.HvType hvType;
    private Map<ApiConstants.HvType,Integer> hvTypeBackupCount;
    private Integer hvTypeBackupHasRootDiskCount;
    private long id;
    private ApiConstants.JOB_TYPE jobType;
    private List<SiteRecoveryActionExecutionInfo> lrActionExecutions;
    private String lrActionFailed;
    private String lrActionSkipped;
    private String lrActionStopped;
    private int lrActionSucceed;
    private Long lrData;
    private DateTime lrDate;
    private Long lrDurationMs;
    private DateTime lrFinishDate;
    private Integer lrJobPriority;
    private Integer lrRecoveryTimeObjective;
    private String lrRecoveryTimeObjectiveType;
    private String lrSiteRecoveryRunType;
    private String lrSkippedItems;
    private Long lrSpeed;
    private String lrState;
    private String lrVmFailed;
    private String lrVmOk;
    private String lrVmSkipped;
    private String lrVmStopped;
    private String name;
    private List<JobObjectInfoDto> objects;
    private long sourcesAllocatedSize;
    private long sourcesSize;
    private String status;
    private Collection<StorageInfoDto> storages;
    private String vid;
    private Integer vmCount;
    private int vmTemplateCount;
    private String vmVerificationType;
    private boolean enabled;
    private boolean hasLastRun;
    private boolean licensed;
    private String allocated;
    private String attached;
    private int averageDurationMs;
    private String bucket;
    private String compression;
    private String compressionRatio;
    private String consumed;
    private List<SiteRecoveryActionExecutionInfo> crActionExecutions;
    private long crTotalNewProcessedItem;
    private long crTotalProcessedItem;
    private String dataStorageType;
    private String deduplication;
    private String deduplicationRatio;
    private ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;
    private Long free;
    private boolean fromBackup;
    private int jobSameTypeCount;
    private String location;
    private String lrCompressionRatio;
    private String path;
    private String schedules;
    private Long size;
    private String storageAccount;
    private String storageContainer;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private String transporterName;
    private Collection<TransporterInfoDto> transporters;
    private String type;
}
