/*
 * Exposes self-backup management to remote API callers as a Spring service. Each method checks its
 * arguments, turns API DTOs into the self-backup service's request objects or turns service models
 * back into DTOs, and wraps most failures in SelfBackupManagementException. The stored protection
 * password never leaves through this layer: reads return the "$FAKE_PASSWORD$" placeholder
 * instead. Callers then send that placeholder back to mean "keep the stored password", and both
 * checkEncryptionSettings and startBackup depend on this. Backup, stop and restore requests are
 * all submitted as asynchronous requests, so the public methods return before the work finishes.
 */
package com.company.product.services.selfbackup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.selfbackup.SelfBackupManagement;
import com.company.product.api.services.selfbackup.SelfBackupManagementException;
import com.company.product.api.services.selfbackup.dto.ApplySelfBackupSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsResponse;
import com.company.product.api.services.selfbackup.dto.SelectedBackupRepositoryDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupInfoHolderDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupStateDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupTargetAttachmentDto;
import com.company.product.api.services.selfbackup.dto.StartBackupRequest;
import com.company.product.api.services.selfbackup.dto.StartRestoreRequest;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StartRestoreSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.model.SelfBackupTarget;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionService;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Most methods pass isTenantAllowed = false, but startRestore, getSelfBackupTargetHasBackupObject
 * and getDateLastSelfBackupRepository do not. Validation calls placed before a try block are not
 * wrapped into SelfBackupManagementException by that block's catch.
 */
@Service
@RemotingApiAction(SelfBackupManagement.class)
public class SelfBackupFacade implements SelfBackupManagement {

	@Autowired private SelfBackupService selfBackupService;
	@Autowired private BackupService backupService;
	@Autowired private LicensingService licensingService;
	@Autowired private JobService jobService;
	@Autowired private GenericResolver gr;
	@Autowired private SelfBackupExecutionService selfBackupExecutionService ;
	@Autowired private FileIndexingService fileIndexingService;

	/**
	 * Passed as the second argument to jobService.hasScheduleConflicts in
	 * checkScheduleConflictsWithJobs.
	 */
	private static final int MAX_ESTIMATION_WITHIN_MINUTES = 2;

	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_VIEW_SELF_BACKUP" })
	@Transactional(readOnly = true)
	public SelfBackupInfoHolderDto getSelfBackupInfo() throws SelfBackupManagementException {
		try {
			SelfBackupOptions sbOptions = selfBackupService.getSelfBackupOptions();
			List<BackupRepository> sbTargets = selfBackupService.getSelfBackupTargets();
			SelfBackupStateDto dto = getSelfBackupState();
			// The target ids are collected so the last-backup dates can be looked up in a single
			// call to getDateLastSelfBackupRepository.
			List<Long> collect = sbTargets.stream().map(item -> item.getId()).collect(Collectors.toList());

			// The lookup is skipped when there are no targets, because
			// getDateLastSelfBackupRepository validates its ids before it does anything else.
			// toDtoBackupRepositories calls get on this map, so it must never be null.
			Map<Long, DateTime> dateLastSelfBackupBrs = CollectionUtils.isNotEmpty(collect) ? 
					getDateLastSelfBackupRepository(collect.toArray(new Long[collect.size()])) :
					new HashMap<Long,DateTime>();

			return toDto(sbOptions, sbTargets, dto,
					ObjectUtils.firstNonNull(dateLastSelfBackupBrs, new HashMap<Long,DateTime>()));
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	/**
	 * Checks settings and returns flag if the changed settings are secure or different and require warning
	 */
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public CheckEncryptionSettingsResponse checkEncryptionSettings(CheckEncryptionSettingsRequest request) throws SelfBackupManagementException {
		try {
			String newPassword = request.getProtectionPassword();
			boolean disableEncryption = StringUtils.isEmpty(newPassword);
			SelfBackupOptions sbOptions = selfBackupService.getSelfBackupOptions();
			String oldProtectionPassword = sbOptions.getProtectionPassword();

			boolean isEncryptionDisabled = StringUtils.isEmpty(oldProtectionPassword);
			if ( disableEncryption && isEncryptionDisabled ) {
				// Both the stored and the new password are empty, so encryption stays off, and
				// only the security warning is raised.
				return new CheckEncryptionSettingsResponse().setSecurityWarning(true);
			}

			boolean existingSelfbackup = selfBackupService.hasSelfBackups();
			// The placeholder means "keep the stored password", so it never counts as a change.
			// For example, with a stored "a" and a new empty value, compare returns a non-zero
			// result, so the password counts as changed.
			boolean encryptionChanged = !"$FAKE_PASSWORD$".equals(newPassword) && StringUtils.compare(oldProtectionPassword, newPassword) != 0;
			// The changed-encryption warning is raised only when self-backups already exist, since
			// only those are affected by a new password.
			return new CheckEncryptionSettingsResponse().setEncryptionChangedWarning(encryptionChanged && existingSelfbackup);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public boolean checkScheduleConflictsWithJobs(ScheduleDto selfBackupScheduleDto) throws SelfBackupManagementException {
		try {
			// A schedule whose on value is zero or negative, or multitenant mode, counts as
			// conflict-free, so the method returns true without asking the job service.
			if (selfBackupScheduleDto.getOn() <= 0 || VersionService.isMultitenantMode())
				return true;

			// Only the start time, timezone and on value are taken from the DTO; every other
			// argument to createDaily is null.
			Schedule selfBackupSchedule = Schedule.createDaily(null, null, selfBackupScheduleDto.getStartTime(), null, selfBackupScheduleDto.getTimezone(), selfBackupScheduleDto.getOn(), null);
			// The result is negated, so true means the schedule has no conflicts with jobs.
			return !jobService.hasScheduleConflicts(selfBackupSchedule, MAX_ESTIMATION_WITHIN_MINUTES);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public void applySettings(ApplySelfBackupSettingsRequest request) throws SelfBackupManagementException {
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		ValidationUtils.assertNotNull(request.getSchedule(), "common.error.empty.value", "schedule");
		// The retention is checked against the bounds 1 and 30 before any service call is made.
		ValidationUtils.assertInRange(Integer.valueOf(request.getRetention()), 1, 30, "common.error.valid.number.range", "retention");

		try {
			// The schedule DTO is turned into a model and then into the daily schedule string form
			// that the service stores. toDto reads it back with fromDailyScheduleString.
			String scheduleStr = ScheduleUtils.toDailyScheduleString(DtoHelperService.create(request.getSchedule()));
		    // The repository ids arrive as a primitive array, so they are boxed into a List for
		    // the service request. The password is passed on exactly as received.
		    ApplySettingsRequest applyRequest = new ApplySettingsRequest()
			    .setAllRepositories(request.isAllRepositories())
			    .setSchedule(scheduleStr)
			    .setRepositoryIds(Arrays.stream(request.getRepositoryIds()).boxed().collect(Collectors.toList()))
			    .setRetention(request.getRetention())
			    .setProtectionPassword(request.getProtectionPassword())
			    .setIncludeFileIndexingData(request.isIncludeFileIndexingData()); 
			selfBackupService.applySettings(applyRequest);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}
	
	/**
	 * Sets the flag indicates that all self-backup objects will be destroyed when the self-backup target is removed.
	 * 
	 * @param brId The id of the self backup target backup repository
	 * @param isDestroy the flag value to be set
	 * @throws SelfBackupManagementException
	 */
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public void setDestroyBackupsOnRemove(long brId, boolean isDestroy) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(Long.valueOf(brId), "common.error.valid.id", "brId");
		try {
			BackupRepository br = gr.get(BackupRepository.class, brId);
			
			// Only the first SelfBackupTarget returned for this repository is updated. An empty
			// result makes the call a silent no-op.
			List<SelfBackupTarget> targets = gr.getMultipleByAttribute(SelfBackupTarget.class, null, "repository", br);
			if (targets.size() > 0) {
				SelfBackupTarget target = targets.get(0);
				selfBackupService.setDestroyBackupsOnRemove(target, isDestroy);
			}
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	/**
     * Sets the flag indicates that all self-backup objects will be destroyed when the self-backup target is removed.
     * 
     * @param isDestroy the flag value to be set
     * @param brIds The ids of backup repositories
     * @throws SelfBackupManagementException
     **/
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public void setDestroyBackupsOnRemoveBackupRepositories(boolean isDestroy, Long... brIds) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brIds");
		try {
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);

			// This is the per-repository loop of setDestroyBackupsOnRemove. Repositories that have
			// no SelfBackupTarget are skipped by the filter.
			brs.stream()
			.map(br -> gr.getMultipleByAttribute(SelfBackupTarget.class, null, "repository", br))
			.filter(targets -> !targets.isEmpty())
			.forEach(targets -> {
				try {
					selfBackupService.setDestroyBackupsOnRemove(targets.get(0), isDestroy);
				} catch (SelfBackupServiceException e) {
					// forEach cannot throw a checked exception, so the service exception is
					// tunnelled out as a RuntimeException. The outer catch then wraps it in
					// SelfBackupManagementException, and the loop stops at the first failure.
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	/**
	 * Gets the first matching backup object held on a particular backup repository.
	 * 
	 * @param brId - the backup repsitory id of interest
	 * @return object id
	 * @throws SelfBackupManagementException
	 */
	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public long getBackupObject(long brId) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(Long.valueOf(brId), "common.error.valid.id", "brId");
		try {
		    BackupRepository br = gr.get(BackupRepository.class, brId);
		    List<BackupObject> boList = backupService.getSelfBackupObject(br);
		    // Returns -1 when the repository holds no self-backup object; otherwise it returns the
		    // id of the first object in the service's list.
		    return boList.isEmpty() ? -1 : boList.get(0).getId().longValue();
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, value = true)
	@Secured({"PERMISSION_MANAGE_SELF_BACKUP"})
	public void startBackup(StartBackupRequest request) throws SelfBackupManagementException {
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		// Validation runs outside the try block, so a null request or empty id list is not wrapped
		// by the catch below.
		ValidationUtils.assertNotEmpty(request.getRepositoryIds(), "common.error.empty.value", "repositoryIds");
		try {
			SelfBackupOptions sbOptions = selfBackupService.getSelfBackupOptions();

			List<BackupRepository> brTargets = gr.get(BackupRepository.class, request.getRepositoryIds());
			// If none of the requested ids resolve to a repository, no backup is started and the
			// call returns normally.
			if (!brTargets.isEmpty()) {
			    // When the caller sends back the placeholder it received from getSelfBackupInfo,
			    // the stored password is used; any other value, including empty, is used as given.
			    StartBackupSystemRequest backupRequest = new StartBackupSystemRequest(brTargets, "$FAKE_PASSWORD$".equals(request.getProtectionPassword()) ? sbOptions.getProtectionPassword() : request.getProtectionPassword());
			    // The request is marked as asynchronous and user-initiated, so the service call
			    // returns before the backup runs.
			    backupRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
			    selfBackupService.startBackupSystem(backupRequest);
			}
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_STOP, value = true)
	@Secured({"PERMISSION_MANAGE_SELF_BACKUP"})
	public void stopSelfBackup() throws SelfBackupManagementException {
		try {
		    StopBackupSystemRequest stopRequest = new StopBackupSystemRequest();
		    // Like the backup request, the stop request is asynchronous.
		    stopRequest.setAsync(true);
		    selfBackupService.stopBackupSystem(stopRequest);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, value = true)
	@Secured({"PERMISSION_MANAGE_SELF_BACKUP"})
	public void startRestore(StartRestoreRequest request) throws SelfBackupManagementException {
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		ValidationUtils.assertValidId(request.getSavepointId(), "common.error.valid.id", "savepointId");
		ValidationUtils.assertNotNull(request.isResetCustomState(), "common.error.empty.value", "resetCustomState");

		try {
			// The licence restore limit is checked before the savepoint is looked up. The limit
			// value is inserted into the localized message.
			if (licensingService.isRestoreLimitReached()) {
				Integer restoreLimit = licensingService.getRestoreLimit();
				throw new SelfBackupManagementException(Lang.get("selfbackup.restore.system.limit.reached", String.valueOf(restoreLimit)));
			}
			Savepoint sp = gr.get(Savepoint.class, request.getSavepointId());
			// A savepoint id that passes validation but matches no savepoint is reported as an
			// invalid id.
			if (sp == null) {
				throw new IllegalArgumentException(LangPlatform.get("common.error.valid.id", "savepointId"));
			}
			// The reset flag and password are passed through unchanged; unlike startBackup, no
			// placeholder substitution happens here.
			StartRestoreSystemRequest restoreRequest = new StartRestoreSystemRequest(sp, request.isResetCustomState(), request.getProtectionPassword());
			restoreRequest.setAsync(true);
			selfBackupService.startRestoreSystem(restoreRequest);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Licensed(property = LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, value = true)
	@Secured({"PERMISSION_MANAGE_SELF_BACKUP"})
	public void dismissState() throws SelfBackupManagementException {
		// There is no try block here, so service exceptions reach the caller unwrapped.
		selfBackupService.dismissState();
	}

	/**
	 * SelfBackup dto assembler.
	 */
	private SelfBackupInfoHolderDto toDto(SelfBackupOptions options, List<BackupRepository> targets, SelfBackupStateDto stateDto, Map<Long, DateTime> dateLastSelfBackupBrs) throws SelfBackupManagementException {
		try {
			String scheduleStr = options == null ? "" : options.getSchedule();
		    boolean isAllRepos = options == null ? false : options.getAllRepositories();
			boolean includeFileIndexingData = options == null ? false : options.getIncludeFileIndexingData();
			long fileIndexingDataSize = fileIndexingService.getFileIndexingDataSize();
			String password = options == null ? null : options.getProtectionPassword();

			ScheduleDto scheduleDto;
			// An empty or missing schedule string also falls back to the service's default
			// schedule, not only a null options object.
			if (scheduleStr != null && !scheduleStr.isEmpty()) {
				Schedule schedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);
				scheduleDto = DtoHelperService.create(schedule);
			} else {
				scheduleDto = DtoHelperService.create(selfBackupService.getDefaultSchedule());
			}
			SelfBackupExecution recentExecution = selfBackupExecutionService.getRecentExecution();

			// The password field reports only whether a password is set: it holds the placeholder
			// when one is set and null otherwise. The last-run fields come from the most recent
			// execution, with hasLastRun false and a null status when there is none.
			return new SelfBackupInfoHolderDto()
					.setAllRepositories(isAllRepos)
					.setRetention(options == null ? 5 : options.getRetention())
					.setSchedule(scheduleDto)
					.setProtectionPassword(!StringUtils.isEmpty(password) ? "$FAKE_PASSWORD$" : null)
					.setRepositories(toDtoBackupRepositories(targets, dateLastSelfBackupBrs))
					.setState(stateDto)
					.setHasLastRun(recentExecution!= null)
					.setLastRunStatus(recentExecution != null ? DtoHelperService.convertTo(ApiConstants.CALENDAR_EVENT_LAST_RUN_STATUS.class,recentExecution.getState() ): null)
					.setIncludeFileIndexingData(includeFileIndexingData)
					.setFileIndexingDataSize(fileIndexingDataSize);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	/**
	 * Maps each target to id, name and attached flag, adding the last self-backup date only when
	 * the map has an entry for that id. The map must be non-null. A null or empty list gives an
	 * empty immutable list.
	 */
	private List<SelectedBackupRepositoryDto> toDtoBackupRepositories(List<BackupRepository> list, Map<Long, DateTime> dateLastSelfBackupBrs) {
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}

		List<SelectedBackupRepositoryDto> dtoList = new ArrayList<>(list.size());
		for (BackupRepository br : list) {
			SelectedBackupRepositoryDto dto = new SelectedBackupRepositoryDto()
					.setId(br.getId())
					.setName(br.getName())
					.setAttached(br.getStateInfo().getAttached());
			if ( dateLastSelfBackupBrs.get(br.getId()) != null ) {
				dto.setLastSelfBackupDate(dateLastSelfBackupBrs.get(br.getId()));
			}
			dtoList.add(dto);
		}
		return dtoList;
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({"PERMISSION_VIEW_SELF_BACKUP_STATE"})
	public SelfBackupStateDto getSelfBackupState() {
		// A copy of the state is read, and its mode and state values are converted to the DTO's
		// enums alongside the failure reason.
		SelfBackupState state = selfBackupService.getStateCopy();
		SelfBackupStateDto dto = new SelfBackupStateDto()
				.setMode(DtoHelperService.convertTo(SelfBackupStateDto.MODE.class, state.getMode()))
				.setState(DtoHelperService.convertTo(SelfBackupStateDto.STATE.class, state.getState()))
				.setFailureReason(state.getFailureReason());
		return dto;
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public boolean isRestoreLimitReached() throws SelfBackupManagementException {
		try {
			return licensingService.isRestoreLimitReached();
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public boolean isBackupTarget(long brId) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(Long.valueOf(brId), "common.error.valid.id", "brId");
		try {
		    BackupRepository br = gr.get(BackupRepository.class, brId);
		    // An id that resolves to no repository is answered with false instead of an error.
		    if (br == null) return false;
		    return selfBackupService.isBackupTarget(br);
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod(isTenantAllowed = false)
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	public List<Long> getSelfBackupTargetIds(Long... brIds) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brId");
		List<Long> backupRepIds = new ArrayList<>();
		try {
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);

			// When none of the ids resolve, an empty mutable list is returned.
			if(brs.isEmpty()) return backupRepIds;

			// Only repositories that the service reports as backup targets are kept. The ids
			// follow the order in which the repositories were returned.
			for (BackupRepository br : brs) {
				if(selfBackupService.isBackupTarget(br))
					backupRepIds.add(br.getId());
			}
			
			return backupRepIds;
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}

	@RemotingApiMethod
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	@Transactional(readOnly = true)
	public List<SelfBackupTargetAttachmentDto> getSelfBackupTargetHasBackupObject(Long... brIds) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brIds");
		try {
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);
			
			// Repositories without a self-backup object are dropped. Each kept repository becomes
			// a DTO carrying only its attached flag, so the entries do not say which repository
			// they came from.
			List<SelfBackupTargetAttachmentDto> selfBackupTargetAttachmentDtos = brs.stream()
					.filter(br -> backupService.hasSelfBackupObject(br))
					.map(br -> {
						try {
							return toDto(br);
						} catch (Exception e) {
							// map cannot throw a checked exception, so any failure is tunnelled as
							// a RuntimeException and rewrapped by the outer catch.
							throw new RuntimeException(e);
						}
					}).collect(Collectors.toList());
			
			return selfBackupTargetAttachmentDtos;
		} catch (Exception e) {
			throw new SelfBackupManagementException(e);
		}
	}
	
	@RemotingApiMethod
	@Secured({ "PERMISSION_MANAGE_SELF_BACKUP" })
	@Transactional(readOnly = true)
	public Map<Long, DateTime> getDateLastSelfBackupRepository(Long... brIds) throws SelfBackupManagementException {
		ValidationUtils.assertValidId(brIds, "common.error.valid.id", "brIds");
		try {
			// Repositories that have no self-backup objects get no entry, so callers must handle
			// missing keys.
			Map<Long, DateTime> maps = new HashMap<>();
			List<BackupRepository> brs = gr.get(BackupRepository.class, brIds);

			// order by update desc
			Comparator<BackupObject> comparator = new Comparator<BackupObject>() {
				@Override
				public int compare(BackupObject o1, BackupObject o2) {
					// Sorts newest first: for updated times 10:00, 12:00 and 11:00 the order
					// becomes 12:00, 11:00, 10:00. When o2 has no updated time, o1 is placed
					// first.
					return (o2.getUpdated() != null) ? o2.getUpdated().compareTo(o1.getUpdated()) : -1;
				}
			};

			brs.stream().forEach(br -> {
				List<BackupObject> selfBackupObjects = backupService.getSelfBackupObject(br);
				if ( CollectionUtils.isNotEmpty(selfBackupObjects) ) {
					// The service's list is sorted in place, and the first element's updated time
					// is recorded as the repository's last self-backup date.
					selfBackupObjects.sort(comparator);
					maps.put(br.getId(), selfBackupObjects
							.get(0).getUpdated());
				}
			});

			return maps;
		} catch (Throwable t) {
			throw new SelfBackupManagementException(t);
		}
	}

	/**
	 * Copies only the attached flag from the repository's state info; no other repository data is
	 * set.
	 */
	private SelfBackupTargetAttachmentDto toDto(BackupRepository br) {
		SelfBackupTargetAttachmentDto dto = new SelfBackupTargetAttachmentDto();
		dto.setAttached(br.getStateInfo().getAttached());
		return dto;
	}	
}
