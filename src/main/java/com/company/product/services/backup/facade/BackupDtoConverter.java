/*
 * Builds API DTOs from backup domain models: one converter for a backup object, one for a backup
 * repository, a wrapper that pairs a repository DTO with its last maintenance run, and a method
 * that fills extra fields on an existing SavepointDto. Each converter reads the model, then asks
 * the injected services for data the model does not hold, such as lock status, the latest
 * savepoint date, the running operation and per-hypervisor backup counts. toRepoMaintenanceInfoDto
 * calls the repository converter with the current time. The repository converter uses two private
 * helpers that fill its per-hypervisor maps.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.RepositoryMaintenanceInfoDto;
import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The only fields are injected collaborators, so each method works only through them and writes
 * only to the DTO it builds or is given.
 */
@Service
public class BackupDtoConverter {
  @Autowired private BackupObjectService backupObjectService;
  @Autowired private BackupRepositoryService backupRepositoryService;
  @Autowired private DtoHelperService dtoHelperService;
  @Autowired private LockService lockService;
  @Autowired private OperationService operationService;
  @Autowired private TapeCartridgeService tapeCartridgeService;
  @Autowired private GenericResolver gr;
  @Autowired private SavepointService savepointService;

  /**
   * Takes lock status, latest savepoint date, immutability and job existence from services, and
   * the rest from the object itself. The repository and transporter references come from the
   * object's repository when it has one, otherwise from its last tape cartridge.
   */
  public BackupObjectDto toDto(BackupObject bo) throws BackupObjectServiceException {
    LockedStatus lockedStatus = lockService.getLockedStatus(bo);

    DateTime lastSavepointCreatedDate = backupObjectService.getLatestSavepointCreatedDate(bo);
    // The lookup through gr runs only when the object has a job uuid; a null uuid gives false
    // without a query, so setExistJob then reports no job.
    boolean existsJob =
        bo.getJobUuid() != null && gr.exists(Job.class, new Object[] {"uuid", bo.getJobUuid()});

    // Status and progress become null when the object has no state info, so clients must accept
    // null for both. The corrupted, not-found and consumed figures come straight from the object's
    // stats.
    BackupObjectDto dto =
        new BackupObjectDto()
            .setId(bo.getId())
            .setUuid(bo.getUuid())
            .setName(bo.getName())
            .setHasRootDisk(bo.hasRootDisk())
            .setUpdated(bo.getUpdated())
            .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
            .setSourceType(
                DtoHelperService.convertTo(BackupObjectDto.SOURCE_TYPE.class, bo.getSourceType()))
            .setCorrupted(bo.getStats().getCorrupted())
            .setNotFound(bo.getStats().getNotFound())
            .setConsumed(bo.getStats().getConsumed())
            .setStatus(
                bo.getStateInfo() != null
                    ? DtoHelperService.convertTo(
                        BackupObjectDto.STATUS.class, bo.getStateInfo().getStatus())
                    : null)
            .setProgress(bo.getStateInfo() != null ? bo.getStateInfo().getProgress() : null)
            .setLockedShared(lockedStatus.isShared())
            .setLockedExclusive(lockedStatus.isExclusive())
            .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
            .setAccessible(bo.isAccessible())
            .setLastSavePointCreatedDate(lastSavepointCreatedDate)
            .setIsChild(bo.isChild())
            .setJobName(bo.getJobName())
            .setJobUuid(bo.getJobUuid())
            .setExistJob(existsJob)
            .setHasImmutableSavepoint(backupObjectService.hasImmutableSavepoint(bo))
            .setVmTemplate(bo.isVmTemplate());

    // With a repository, the transporter reference is the repository's desired transporter host,
    // or null when none is set.
    if (bo.getRepository() != null) {
      dto.setRepositoryVid(InventoryTypeService.toVid(bo.getRepository()))
          .setTransporterVid(
              bo.getRepository().getTransporterHostDesired() == null
                  ? null
                  : InventoryTypeService.toVid(bo.getRepository().getTransporterHostDesired()));
    } else {
      // With no repository, the repository reference points to the last tape cartridge that
      // service returns for this object, not to a disk repository.
      TapeCartridge cartridge = tapeCartridgeService.getLastCartridgeByBo(bo);
      dto.setRepositoryVid(InventoryTypeService.toVid(cartridge));
      // For an OFFLINE cartridge the transporter reference is left unset. Otherwise it is the
      // assigned transporter of the cartridge's device, or null when the device has none.
      if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
        TapeDevice tapeDevice = cartridge.getDevice();
        dto.setTransporterVid(
            tapeDevice.getAssignedTransporter() == null
                ? null
                : InventoryTypeService.toVid(tapeDevice.getAssignedTransporter()));
      }
    }
    return dto;
  }

  /**
   * The now argument is used only to compute how long ago the repository's current operation
   * started. The converter fills the fields common to all repositories first, then the fields of
   * one storage type, the helper maps, maintenance settings, alert, locks, tenant and immutability
   * data.
   */
  public BackupRepositoryDto toDto(BackupRepository br, DateTime now)
      throws BackupObjectServiceException {
    // When stats are null, size, free, allocated, consumed and backup count all become 0.
    // wasDiscoveredOnce is true only when neither a create nor an import is pending. Both password
    // fields are set to a fixed placeholder when a value is stored and to null when it is empty,
    // so the DTO shows whether a password exists without holding it.
    BackupRepositoryDto dto =
        new BackupRepositoryDto()
            .setId(br.getId())
            .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, br.getState()))
            .setStatus(
                DtoHelperService.convertTo(
                    BackupRepositoryDto.STATUS.class, br.getStateInfo().getStatus()))
            .setChangeStatus(
                DtoHelperService.convertTo(
                    BackupRepositoryDto.CHANGE_STATUS.class, br.getStateInfo().getChangeStatus()))
            .setDataStorageType(
                DtoHelperService.convertTo(
                    BackupRepositoryDto.DATA_STORAGE_TYPE.class, br.getDataStorageType()))
            .setType(DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class, br.getTypeDesired()))
            .setName(br.getNameDesired())
            .setDescription(br.getDescriptionDesired())
            .setSize(br.getStats() != null ? br.getStats().getCapacity().longValue() : 0l)
            .setFree(br.getStats() != null ? br.getStats().getFreeSpace().longValue() : 0l)
            .setAllocated(br.getStats() != null ? br.getStats().getAllocated().longValue() : 0l)
            .setConsumed(br.getStats() != null ? br.getStats().getConsumed().longValue() : 0l)
            .setAttached(br.getStateInfo().getAttached())
            .setIsAccessible(br.isAccessible())
            .setConsistent(br.getStateInfo().getConsistent())
            .setLicensed(br.getStateInfo().getLicensed())
            .setCreateIsPending(br.getStateInfo().getChangeStatus().createIsPending())
            .setImportIsPending(br.getStateInfo().getChangeStatus().importIsPending())
            .setWasEdited(br.getStateInfo().getChangeStatus().changeIsPending())
            .setWasDiscoveredOnce(
                !br.getStateInfo().getChangeStatus().createIsPending()
                    && !br.getStateInfo().getChangeStatus().importIsPending())
            .setBackupCount(br.getStats() != null ? br.getStats().getBackupCount().longValue() : 0l)
            .setPath(br.getPathDesired())
            .setTransporterId(
                br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getId())
            .setTransporterVid(InventoryTypeService.toVid(br.getTransporterHostDesired()))
            .setTransporterName(
                br.getTransporterHostDesired() == null ? null : br.getTransporterHostDesired().getName())
            .setTransporterState(
                DtoHelperService.convertTo(
                    ApiConstants.STATE.class, br.getTransporterHostDesired().getState()))
            .setTransporterCaps(
                dtoHelperService.getTransporterCapsMap(br.getTransporterHostDesired()))
            .setUsername(br.getUsernameDesired())
            .setPassword(
                !StringUtils.isEmpty(br.getPasswordDesired()) ? "$FAKE_PASSWORD$" : null)
            .setAdvancedMountOptions(br.getAdvancedMountOptionsDesired())
            .setStorageSize(br.getStorageSizeDesired())
            .setChunkSize(br.getChunkSize())
            .setVolumeType(br.getVolumeType())
            .setAutoSize(br.getAutoSizeDesired())
            .setIsStoreInSeparateFile(br.isIncrementalWithFullBackup())
            .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
            .setCompressionRatio(br.getCompressionRatio())
            .setDeduplication(br.getDeduplication())
            .setDeduplicationRatio(br.getDeduplicationRatio())
            .setEncryption(br.getEncryption())
            .setEncryptionPassword(
                !StringUtils.isEmpty(br.getEncryptionPassword()) ? "$FAKE_PASSWORD$" : null)
            .setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSyncDesired());

    // At most one storage-specific block runs, picked by the repository type. Except for
    // S3-compatible and deduplication-appliance repositories, each block also needs its bucket or
    // container to be set; otherwise those DTO fields stay unset.
    if (br.getType() == BackupRepository.TYPE.AMAZON_S3 && br.getBucketDesired() != null) {
      Bucket bucket = br.getBucketDesired();
      dto.setAwsAccountId(bucket.getDiscoveryItem().getId())
          .setAwsAccountName(bucket.getDiscoveryItem().getName())
          .setRegionId(bucket.getRegion().getId())
          .setRegionName(bucket.getRegion().getName())
          .setBucketId(bucket.getId())
          .setBucketName(bucket.getName());
    } else if (br.getType() == BackupRepository.TYPE.WASABI && br.getWasabiBucketDesired() != null) {
      WasabiBucket wasabiBucket = br.getWasabiBucketDesired();
      dto.setWasabiAccountId(wasabiBucket.getDiscoveryItem().getId())
          .setWasabiAccountName(wasabiBucket.getDiscoveryItem().getName())
          .setWasabiRegionId(wasabiBucket.getRegion().getId())
          .setWasabiRegionName(wasabiBucket.getRegion().getName())
          .setWasabiBucketId(wasabiBucket.getId())
          .setWasabiBucketName(wasabiBucket.getName());
    } else if (br.getType() == BackupRepository.TYPE.AZURE_BLOB
        && br.getContainerDesired() != null) {
      // The Azure account name is the discovery item's storage account, and no region fields are
      // filled for this type.
      AzureBlobContainer container = br.getContainerDesired();
      dto.setAzureAccountId(container.getDiscoveryItem().getId())
          .setAzureBlobContainerId(container.getId())
          .setAzureAccountName(container.getDiscoveryItem().getStorageAccount());
    } else if (br.getType() == BackupRepository.TYPE.BACKBLAZE
        && br.getBackblazeBucketDesired() != null) {
      // For Backblaze the region name comes from the discovery item, not from a region object as
      // in the other bucket types.
      BackblazeBucket backblazeBucket = br.getBackblazeBucketDesired();
      dto.setBackblazeAccountId(backblazeBucket.getDiscoveryItem().getId())
          .setBackblazeAccountName(backblazeBucket.getDiscoveryItem().getName())
          .setBackblazeRegionName(backblazeBucket.getDiscoveryItem().getRegion())
          .setBackblazeBucketId(backblazeBucket.getId())
          .setBackblazeBucketName(backblazeBucket.getName());
    } else if (br.getType() == BackupRepository.TYPE.S3_COMPATIBLE) {
      S3CompatibleBucket s3CompatibleBucket = br.getS3CompatibleBucket();
      dto.setS3CompatibleAccountId(s3CompatibleBucket.getDiscoveryItem().getId())
          .setS3CompatibleAccountName(s3CompatibleBucket.getDiscoveryItem().getName())
          .setS3CompatibleRegionName(s3CompatibleBucket.getRegion().getName())
          .setS3CompatibleBucketId(s3CompatibleBucket.getId())
          .setS3CompatibleBucketName(s3CompatibleBucket.getName());
    } else if (br.getType() == BackupRepository.TYPE.DEDUPLICATION_APPLIANCE) {
      // Deduplication appliances have no bucket; their device type, connection type and server
      // identity come from the desired settings.
      dto.setDeviceType(
              DtoHelperService.convertTo(
                      BackupRepositoryDto.DEVICE_TYPE.class, br.getDeviceTypeDesired()))
          .setConnectionType(
              DtoHelperService.convertTo(
                      BackupRepositoryDto.CONNECTION_TYPE.class, br.getConnectionTypeDesired()))
          .setServerName(br.getServerNameDesired())
          .setCofcIdentifier(br.getCofcIdentifierDesired())
          .setCatalystStoreName(br.getCatalystStoreNameDesired());
    }

    // This runs after the common fields are set because setupBackupCountMap may replace the backup
    // count taken from stats.
    setupBackupCountMap(br, dto);
    setupAwsBackupRootDiskMap(br, dto);

    // Without maintenance info, every self-heal, verification, consolidation, detach and attach
    // field is left unset.
    BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();
    if (maintenanceInfo != null) {
      dto.setSelfHeal(maintenanceInfo.getSelfHealDesired())
          .setUseSelfHealSchedule(maintenanceInfo.getUseSelfHealScheduleDesired())
          .setUseVerificationSchedule(maintenanceInfo.getUseVerificationScheduleDesired())
          .setUseConsolidationSchedule(maintenanceInfo.getUseConsolidationScheduleDesired())
          .setUseDetachSchedule(maintenanceInfo.getUseDetachScheduleDesired());

      // Each schedule is converted only when present; a missing schedule gives null, while its
      // override-jobs flag is still copied.
      Schedule schedule = maintenanceInfo.getSelfHealScheduleDesired();
      dto.setSelfHealSchedule(schedule == null ? null : DtoHelperService.create(schedule))
          .setSelfHealOverrideJobs(maintenanceInfo.getSelfHealOverrideJobsDesired());

      schedule = maintenanceInfo.getVerificationScheduleDesired();
      dto.setVerificationSchedule(schedule == null ? null : DtoHelperService.create(schedule))
          .setVerificationOverrideJobs(maintenanceInfo.getVerificationOverrideJobsDesired());

      schedule = maintenanceInfo.getConsolidationScheduleDesired();
      dto.setConsolidationSchedule(schedule == null ? null : DtoHelperService.create(schedule))
          .setConsolidationOverrideJobs(maintenanceInfo.getConsolidationOverrideJobsDesired());

      // Detach has a schedule but no override-jobs setting here.
      schedule = maintenanceInfo.getDetachScheduleDesired();
      dto.setDetachSchedule(schedule == null ? null : DtoHelperService.create(schedule));

      // Attach carries the delete-and-recreate-on-attach flag instead of an override-jobs flag.
      schedule = maintenanceInfo.getAttachScheduleDesired();
      dto.setAttachSchedule(schedule == null ? null : DtoHelperService.create(schedule))
          .setDeleteAndRecreateOnAttach(maintenanceInfo.getDeleteAndRecreateOnAttachDesired());
    }
    dto.setProgress(br.getStateInfo().getProgress())
        .setPreventModification(br.getPreventModification());

    // The alert code, title and description are copied only when the state info holds an alert, so
    // all three are null together.
    Alert alert = br.getStateInfo().getAlert();
    if (alert != null) {
      dto.setAlertErrorCode(alert.getErrorCode())
          .setAlertTitle(br.getStateInfo().getAlert().getTitle())
          .setAlertDescription(br.getStateInfo().getAlert().getDescription());
    }

    // Locks are checked on both the transporter host and the repository; the two statuses fill
    // separate DTO fields.
    LockedStatus transporterLockedStatus = lockService.getLockedStatus(br.getTransporterHostDesired());
    LockedStatus lockedStatus = lockService.getLockedStatus(br);
    // The running operation is found by a reference built from the backup repository type and the
    // DTO id, so it relies on setId having been called above.
    Operation operation =
        operationService.getUnique(
            InventoryTypeService.toVid(
                ResourceConstants.TYPE.BACKUP_REPOSITORY, dto.getId()));
    // The progress set here replaces the state-info progress written above: it is the operation's
    // current progress, or 0 when none is running. With no operation, the start time is null and
    // the relative start is 0; otherwise it is milliseconds from creation to now.
    dto.setOperationStart(operation == null ? null : operation.getCreateTime())
        .setOperationStartRelative(
            operation == null ? 0l : RenderingUtils.msRelative(operation.getCreateTime(), now))
        .setProgress(
            operation == null ? 0 : operation.getProgressListener().getCurrentProgress())
        .setTransporterLockedExclusive(transporterLockedStatus.isExclusive())
        .setTransporterLockedReasons(dtoHelperService.getLockReasons(transporterLockedStatus))
        .setLockedShared(lockedStatus.isShared())
        .setLockedExclusive(lockedStatus.isExclusive())
        .setLockReasons(dtoHelperService.getLockReasons(lockedStatus));

    // In multitenancy mode the master tenant gets the local tenant's reference, if the repository
    // has a tenant, and any other tenant gets the stored master-tenant reference. Outside that
    // mode neither is set.
    if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
      if (MultitenancyInfoService.isMasterTenant()) {
        Tenant tenant = br.getTenant();
        if (tenant != null) {
          dto.setLocalTenantVid(InventoryTypeService.toVid(tenant));
        }
      } else {
        dto.setMasterTenantVid(br.getMasterTenantVid());
      }
    }

    // The repository service decides whether any savepoint in the repository is immutable;
    // object-lock support is copied separately from the repository.
    boolean hasImmutableSavepoint = backupRepositoryService.hasImmutableSavepoint(br);
    dto.setObjectLockSupported(br.isImmutableObjectLockSupported())
        .setHasImmutableSavepoint(hasImmutableSavepoint)
        .setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivilegesDesired());

    dto.setMaintenanceInterrupted(br.getStateInfo().getMaintenanceInterrupted());

    return dto;
  }

  /**
   * Counts the repository's AWS backup objects that have a root disk, grouped by their converted
   * hypervisor type, and stores the map on the DTO.
   */
  private void setupAwsBackupRootDiskMap(BackupRepository br, BackupRepositoryDto dto)
      throws BackupObjectServiceException {
    Map<ApiConstants.HvType, Integer> hvTypeBackupHasRootDiskMap = null;

    // For any storage type except SAAS_REPOSITORY the backup objects are queried; SaaS
    // repositories skip the query.
    if (br.getDataStorageType() != BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY) {
      List<BackupObject> boList =
          backupObjectService.getByRepositoryAndHvType(br, CommonConstants.HvType.AWS);
      hvTypeBackupHasRootDiskMap = new LinkedHashMap<>();
      for (BackupObject bo : boList) {
        if (bo.hasRootDisk()) {
          ApiConstants.HvType hvType =
              DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType());
          // A missing key counts as 0 before adding one. For example, three objects of which two
          // have a root disk give their type a value of 2. LinkedHashMap keeps types in the order
          // they are first seen.
          Integer currentBackupHasRootDiskCount = hvTypeBackupHasRootDiskMap.get(hvType);
          if (currentBackupHasRootDiskCount == null) {
            currentBackupHasRootDiskCount = 0;
          }
          hvTypeBackupHasRootDiskMap.put(hvType, currentBackupHasRootDiskCount.intValue() + 1);
        }
      }
    } else {
      // SaaS repositories get an empty map rather than null, so callers can iterate without a null
      // check.
      hvTypeBackupHasRootDiskMap = Collections.emptyMap();
    }

    dto.setHvTypeBackupHasRootDiskCount(hvTypeBackupHasRootDiskMap);
  }

  /**
   * Converts the per-hypervisor counts from the backup object service to API hypervisor types and
   * sums them.
   */
  private void setupBackupCountMap(BackupRepository br, BackupRepositoryDto dto)
          throws BackupObjectServiceException {
    Map<CommonConstants.HvType, Long> hvTypeBackupCountMapRaw =
        backupObjectService.getPerHypervisorCount(br);
    Map<ApiConstants.HvType, Long> hvTypeBackupCountMap = new HashMap<>();

    // The total adds every raw entry. For counts of 3 and 2 under two types the total is 5. If two
    // raw types convert to the same API type, the map keeps only the later value while the total
    // still counts both.
    long total = 0;
    for (Map.Entry<CommonConstants.HvType, Long> entry : hvTypeBackupCountMapRaw.entrySet()) {
      hvTypeBackupCountMap.put(
          DtoHelperService.convertTo(ApiConstants.HvType.class, entry.getKey()), entry.getValue());
      total += entry.getValue();
    }
    dto.setHvTypeBackupCount(hvTypeBackupCountMap);

    if (br.getTenant() == null) { // if the repository does not belong to any tenant
      dto.setBackupCount(total);
    }
  }

  /**
   * Wraps the repository DTO, built with the current time, together with the calendar event type
   * and the state of the last maintenance run when there is one.
   */
  public RepositoryMaintenanceInfoDto toRepoMaintenanceInfoDto(
      BackupRepository br,
      MaintenanceExecution execution, CalendarEventDto.TYPE calendarEventType)
      throws BackupObjectServiceException {
    // Any Throwable, including runtime errors from the repository converter, is rethrown as a
    // BackupObjectServiceException, so callers handle a single checked type.
    try {
      RepositoryMaintenanceInfoDto dto =
          new RepositoryMaintenanceInfoDto()
              .setBackupRepository(toDto(br, DatetimeUtils.getCurrentDatetime()))
              .setType(calendarEventType);

      // A null execution means no run to report: the flag is false and no last-run status is set.
      if (execution == null) {
        dto.setHasLastRunMaintenace(false);
        return dto;
      }

      dto.setHasLastRunMaintenace(true);
      MaintenanceExecution.STATE executionState = execution.getState();
      dto.setLastRunStatus(
          DtoHelperService.convertTo(
              ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS.class, executionState));

      return dto;
    } catch (Throwable t) {
      throw new BackupObjectServiceException(t);
    }
  }

  /**
   * Runs in a read-only transaction that is never rolled back for any exception. It loads the
   * backup object by id, reattaches its repository and savepoint so their data can be read, and
   * sets accessibility, immutability, dependency and last-remaining flags on the given DTO.
   */
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public void setOtherSavepointInfo(
      Long boId,
      Savepoint sp,
      SavepointDto dto,
      CollectFullSavepointsCorruptionStateResponse stateInfo,
      Savepoint previousSavepoint) {
    boolean shouldCheckImmutableSavepoint = false;
    boolean isImmutableSavepoint = false;
    DateTime repositoryTime = null;
    DateTime immutableExpired = null;
    // The object is loaded by boId; its repository is reattached before use and may be null.
    BackupObject bo = gr.get(BackupObject.class, boId);
    BackupRepository repository = gr.reattach(bo.getRepository());
    boolean shouldCheckDependentSp;
    // With a repository, dependent savepoints matter only for INCREMENTAL_WITH_FULL_BACKUPS
    // storage, and immutability is checked only when object lock is supported. The repository
    // clock is read only in that case.
    if (repository != null) {
      shouldCheckDependentSp =
          repository
              .getDataStorageType()
              .equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
      shouldCheckImmutableSavepoint = repository.isImmutableObjectLockSupported();
      repositoryTime =
          shouldCheckImmutableSavepoint
              ? backupRepositoryService.getRepositoryTime(repository)
              : null;
    } else {
      // With no repository, dependency is always checked and immutability never is.
      shouldCheckDependentSp = true;
    }

    // A savepoint counts as immutable exactly when an expiry date is returned for the repository
    // time; otherwise both fields keep their defaults of null and false.
    if (shouldCheckImmutableSavepoint) {
      immutableExpired = savepointService.getImmutableExpiredDate(sp, repositoryTime);
      isImmutableSavepoint = immutableExpired != null;
    }

    // True only when dependency checking applies and the given previous savepoint exists and is
    // INCREMENTAL.
    boolean hasDependentSp =
        shouldCheckDependentSp
            && previousSavepoint != null
            && previousSavepoint.getType().equals(Savepoint.TYPE.INCREMENTAL);

    boolean isLastCorruptedRemaining = false;
    boolean isLastUncorruptedRemaining = false;

    // The counts and last savepoints come from the corruption state collected by the caller, not
    // from a query here.
    Savepoint lastUncorruptedSp = stateInfo.getLastUncorruptedSp();
    Savepoint lastCorruptedSp = stateInfo.getLastCorruptedSp();
    int totalUncorruptedSpCount = stateInfo.getHealthy();
    int totalCorruptedSpCount = stateInfo.getCorrupted();

    // Only FULL savepoints can be flagged. With healthy 1 and corrupted 3, a savepoint whose id
    // matches the last uncorrupted one gets lastUncorruptedRemaining true and the corrupted flag
    // stays false. With healthy 0 and corrupted 1, a match on the last corrupted savepoint sets
    // lastCorruptedRemaining. Any other counts leave both flags false.
    if (sp.getType() == Savepoint.TYPE.FULL) {
      if (totalUncorruptedSpCount == 1) {
        if (lastUncorruptedSp != null && sp.getId().equals(lastUncorruptedSp.getId())) {
          isLastUncorruptedRemaining = true;
        }
      } else if (totalUncorruptedSpCount == 0 && totalCorruptedSpCount == 1) {
        if (lastCorruptedSp != null && sp.getId().equals(lastCorruptedSp.getId())) {
          isLastCorruptedRemaining = true;
        }
      }
    }

    dto.setIsAccessible(bo.isAccessible())
        .setImmutableExpired(immutableExpired)
        .setImmutableSavepoint(isImmutableSavepoint)
        .setLastCorruptedRemaining(isLastCorruptedRemaining)
        .setLastUncorruptedRemaining(isLastUncorruptedRemaining)
        .setHasDependentSp(hasDependentSp);

    // The root-disk flag is set only for objects that support root disks, reading it from the
    // reattached savepoint; otherwise the DTO keeps its existing value.
    if (bo.supportsRootDisk()) {
      dto.setHasRootDisk(gr.reattach(sp).hasRootDisk());
    }
  }
}
