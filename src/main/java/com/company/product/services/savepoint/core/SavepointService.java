/*
 * Decides which savepoints of an inventory item survive retention and removes the rest through the
 * integration for the item's hypervisor type. applySavepointPolicy loads the item's savepoints
 * into a map keyed by creation time and gets the survivors from determineSurvivors. Survival there
 * comes from user protection, immutable repository locks, the newest savepoint, count and calendar
 * windows, and job references, and for incremental savepoint sets whole chains back to a FULL
 * savepoint are kept. The rest of the class offers lookups over savepoint lists (last valid FULL,
 * corruption state, full-to-incremental chains), metadata reads and edits, and one-off retention
 * settings migration. Entity reads go through the resolver's read closures after reattaching
 * detached objects.
 */
package com.company.product.services.savepoint.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;
import com.company.product.services.savepoint.core.call.CollectFullSavepointsCorruptionStateResponse;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.events.EventError337;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.timecounter.core.TimeCounterService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavepointService {

	/**
	 * Three log channels are injected by qualifier; most messages go to the jobs channel, the dump
	 * channel only feeds the plugin log service, and the backup channel only receives the metadata
	 * update failure.
	 */
	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerterBackup;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private GenericResolver gr;
	@Autowired
	private JobService jobService;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	@Autowired
	private BackupRepositoryService backupRepositoryService;
	@Autowired
	private PluginService pluginService;
	@Autowired
	private BackupDiscoveryService backupDiscoveryService;
	@Autowired
	protected BackupObjectService backupObjectService;
	@Autowired
	private SavepointDao savepointDao;
	@Autowired
	private SystemFormatsResolver systemFormatsResolver;
	@Autowired
	private TimeCounterService timeCounterService;
	@Autowired
	private EventService eventService;

	/**
	 * Holds one plugin repository service per tenant, built on first get() by the initialValue
	 * override below. Only updateSavepointMetadata uses it.
	 */
	private final TenantLocal<RepositoryService> pluginRepositoryService = new TenantLocal<RepositoryService>() {
		@Override
		protected RepositoryService initialValue() {
			try {
				PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
				// Builds a universal plugin whose log output is routed to the jobs and dump
				// alerters, then takes its backup repository service.
				UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
				return plugin.getBackupRepositoryService();
			} catch (PluginServiceException e) {
				// The checked plugin failure is rewrapped unchecked, so get() throws a
				// RuntimeException to the caller instead of returning null.
				throw new RuntimeException("Fatal error: cannot setup plugin repository service for the tenant", e);
			}
		}
	};

	/**
	 * Loads every savepoint whose id is in the list in one attribute query; any failure, including
	 * a resolver error, comes back as SavepointServiceException.
	 */
	public List<Savepoint> getByIdList(List<Long> idList) throws SavepointServiceException {
		try {
			return gr.getMultipleByAttribute(Savepoint.class, null, "id", idList);
		} catch(Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Returns the set of timestamps to keep, the policies that kept each one, the reference time,
	 * the zone, and, for tape targets, expiry times plus timestamps that never expire. Phases run
	 * in order: protection scan, newest savepoint, max count, day, week, month, year windows, then
	 * job-referenced savepoints. Nothing is removed here; callers subtract the survivors from
	 * their candidates.
	 */
	@Transactional(readOnly = true)
	public DetermineSurvivorsResponse determineSurvivors(DetermineSurvivorsRequest request) throws Exception {
		String targetTimezoneId = request.getTargetTimezoneId();
		// A null or empty zone id falls back to the default current time; an unknown id makes
		// TimeZone.getTimeZone return GMT rather than fail.
		DateTimeZone targetTimezone = targetTimezoneId != null && !targetTimezoneId.isEmpty() ?
				DateTimeZone.forTimeZone(TimeZone.getTimeZone(targetTimezoneId)) : null;
		DateTime nowTz = targetTimezone == null ? DatetimeUtils.getCurrentDatetime() : DatetimeUtils.getCurrentDatetimeInTz(targetTimezone);

		boolean isSupportedImmutableLock;
		DateTime repositoryServerTime;
		// Immutable-lock protection is considered only for backup objects that have a repository,
		// and the repository clock is fetched once so each savepoint is compared against the same
		// server time.
		if (request.getTargetItem() instanceof BackupObject) {
			BackupRepository br = ((BackupObject)request.getTargetItem()).getRepository();
			isSupportedImmutableLock = br != null && isSupportedImmutableLock(br);
			repositoryServerTime = isSupportedImmutableLock ? backupRepositoryService.getRepositoryTime(br) : null;
		} else {
			isSupportedImmutableLock = false;
			repositoryServerTime = null;
		}

		Map<DateTime, Savepoint> timestampSavepointMap = request.getCandidates();
		List<DateTime> candidates = new ArrayList<>(timestampSavepointMap.keySet());
		// With no candidates there is nothing to keep or expire, and the code below needs at least
		// one element for the latest savepoint.
		if(candidates.isEmpty()) {
			return new DetermineSurvivorsResponse(Collections.emptyList(), Collections.emptyMap(),
					nowTz, targetTimezone, Collections.emptyMap(), Collections.emptySet());
		}
		// Map key sets have no order; every chain walk and subList below relies on the list being
		// ascending, oldest first.
		Collections.sort(candidates);

		SurvivorsCounter survivors = new SurvivorsCounter();
		boolean hasIncrementalSavepointType = request.isHasIncrementalSavepointType();
		final List<DateTime> applyJobRetentionCandidates = new ArrayList<>();

		candidates.forEach(candidate -> {
			Savepoint sp = timestampSavepointMap.get(candidate);
			// User-protected savepoints are kept and left out of the job retention list, so they
			// do not count toward the maximum count or the calendar windows. With incremental
			// savepoints their whole chain back to a FULL is kept, because an incremental cannot
			// be restored without it.
			if (isSavepointProtectedByUser(request.isBackupToTape(), timestampSavepointMap, candidate)) {
				if (hasIncrementalSavepointType) {
					keepSavepointChain(candidate, timestampSavepointMap, candidates, survivors, RetentionPolicy.ProtectedSavePoint);
				} else {
					survivors.add(RetentionPolicy.ProtectedSavePoint, candidate);
				}

				alerter.l7info(Options.prefixedBy(sp), "services.savepoint.can.not.remove", candidate, RetentionPolicy.ProtectedSavePoint, sp);
			} else if (isSupportedImmutableLock && isSavepointProtectedByImmutable(timestampSavepointMap, candidate, repositoryServerTime)) {
				survivors.add(RetentionPolicy.KeepImmutableCount, candidate);
				alerter.l7info(Options.prefixedBy(sp), "services.savepoint.can.not.remove", candidate, RetentionPolicy.KeepImmutableCount, sp);
				applyJobRetentionCandidates.add(candidate);
			} else {
				applyJobRetentionCandidates.add(candidate);
			}
		});

		// Latest savepoint
		DateTime lastSavepoint = candidates.get(candidates.size() - 1);
		// The newest candidate always survives, even if it was protected above. For incremental
		// sets its chain back to the last FULL is kept too, and that branch logs no per-savepoint
		// message.
		if (hasIncrementalSavepointType) {
			keepSavepointChain(lastSavepoint, timestampSavepointMap, candidates, survivors, RetentionPolicy.LastSavePoint);
		} else {
			survivors.add(RetentionPolicy.LastSavePoint, lastSavepoint);
			Savepoint savepoint = timestampSavepointMap.get(lastSavepoint);
			alerter.l7info(Options.prefixedBy(savepoint), "services.savepoint.can.not.remove", lastSavepoint, RetentionPolicy.LastSavePoint, savepoint);
		}

		// When every candidate was user-protected, only the protection and newest-savepoint
		// survivors apply and no tape expiry is computed.
		if (applyJobRetentionCandidates.isEmpty()) {
			return new DetermineSurvivorsResponse(survivors.unique(), survivors.getUsedPolicies(), nowTz, targetTimezone, Collections.emptyMap(), Collections.emptySet());
		}

		// The list was filled in ascending order already; sorting again keeps the subList
		// arithmetic below independent of that.
		Collections.sort(applyJobRetentionCandidates);
		int savepointCount = applyJobRetentionCandidates.size();

		// Keep only the newest savepoints up to the maximum count
		Map<DateTime, DateTime> expiredMap = new HashMap<>();
		Set<DateTime> neverExpiredList = new HashSet<>();
		// A null maximum skips the count policy entirely; it does not mean zero.
		if (request.getMaxSavepointCount() != null) {
			if (request.getMaxSavepointCount() >= savepointCount) {
				survivors.addAll(RetentionPolicy.MaxSavepointCount, applyJobRetentionCandidates);
			} else {
				// Keeps the newest N entries. Example: 5 candidates and a maximum of 3 give index
				// 2, so entries 2, 3 and 4 survive. For incremental sets the chain walk from the
				// oldest kept entry pulls in its earlier incrementals and their FULL savepoint.
				int index = savepointCount - request.getMaxSavepointCount();
				List<DateTime> lastSavepoints = applyJobRetentionCandidates.subList(index, savepointCount);
				survivors.addAll(RetentionPolicy.MaxSavepointCount, lastSavepoints);
				if (hasIncrementalSavepointType) {
					keepSavepointChain(applyJobRetentionCandidates.get(index), timestampSavepointMap, candidates, survivors, RetentionPolicy.MaxSavepointCount);
				}
			}
			// For tape copies the same newest N entries are recorded as never expiring, and the
			// window phases below skip expiry entries for them.
			if (request.isBackupToTape()) {
				//neverExpire from max savepoint count
				if (request.getMaxSavepointCount() >= savepointCount) {
					neverExpiredList.addAll(applyJobRetentionCandidates);
				} else {
					int index = savepointCount - request.getMaxSavepointCount();
					neverExpiredList.addAll(applyJobRetentionCandidates.subList(index, savepointCount));
				}
			}
		}

		if (request.getKeepDayCount() != null) {
			// Windows are whole days in the target zone, counted back from today. The first
			// interval runs from today's midnight to tomorrow's; Joda intervals exclude their end,
			// so a savepoint at exactly midnight belongs to the newer day. A keep count of 2
			// checks today and yesterday.
			DateTime to = nowTz.plusDays(1).withTimeAtStartOfDay();
			DateTime from = to.minusDays(1);
			for (int day = 0; day < request.getKeepDayCount(); day++) {
				Interval interval = new Interval(from, to);
				// This lookup honours the apply-retention-from bound and prefers a FULL savepoint
				// in incremental sets; the tape lookup below uses neither rule.
				DateTime latest = findLatest(applyJobRetentionCandidates, interval,
						hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
				if (latest != null) {
					if (hasIncrementalSavepointType) {
						keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepDayCount);
					} else {
						survivors.add(RetentionPolicy.KeepDayCount, latest);
					}
				}

				// For tape copies the newest savepoint of each window gets an expiry time of its
				// own timestamp plus the keep count in days. Later phases call put on the same
				// map, so a week, month or year entry replaces a day entry for the same timestamp.
				if (request.isBackupToTape()) {
					latest = findLatest(applyJobRetentionCandidates, interval);
					if (latest != null) {
						// Example: a keep count of 7 and a savepoint taken at noon give an expiry
						// seven days later at noon.
						DateTime expired = latest.plusDays(request.getKeepDayCount());
						if (!neverExpiredList.contains(latest)) {
							expiredMap.put(latest, expired);
						}
					}
				}
				from = from.minusDays(1);
				to = to.minusDays(1);
			}
			// The newest savepoint always gets an expiry from this policy unless the count policy
			// marked it never expiring, even when no window selected it.
			if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
				DateTime expired = lastSavepoint.plusDays(request.getKeepDayCount());
				expiredMap.put(lastSavepoint, expired);
			}
		}

		if (request.getKeepWeekCount() != null) {
			// Weeks start on the system's configured first day of week. The upper bound is the
			// start of next week, so the first interval covers the current week.
			DateTime to = ScheduleUtils.calculateFirstDayOfWeek(nowTz, DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek())).plusWeeks(1).withTimeAtStartOfDay();
			DateTime from = to.minusWeeks(1);
			for (int week = 0; week < request.getKeepWeekCount(); week++) {
				Interval interval = new Interval(from, to);
				DateTime latest = findLatest(applyJobRetentionCandidates, interval,
						hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
				if (latest != null) {
					if (hasIncrementalSavepointType) {
						keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepWeekCount);
					} else {
						survivors.add(RetentionPolicy.KeepWeekCount, latest);
					}
				}
				if (request.isBackupToTape()) {
					latest = findLatest(applyJobRetentionCandidates, interval);
					if (latest != null) {
						DateTime expired = latest.plusWeeks(request.getKeepWeekCount());
						if (!neverExpiredList.contains(latest)) {
							expiredMap.put(latest, expired);
						}
					}
				}

				to = to.minusWeeks(1);
				from = from.minusWeeks(1);
			}
			if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
				DateTime expired = lastSavepoint.plusWeeks(request.getKeepWeekCount());
				expiredMap.put(lastSavepoint, expired);
			}
		}

		if (request.getKeepMonthCount() != null) {
			// The first interval runs from the first day of this month to the first day of next
			// month; each loop step moves both bounds back one month.
			DateTime to = nowTz.plusMonths(1).withTimeAtStartOfDay().withDayOfMonth(1);
			DateTime from = to.minusMonths(1);
			for (int month = 0; month < request.getKeepMonthCount(); month++) {
				Interval interval = new Interval(from, to);
				DateTime latest = findLatest(applyJobRetentionCandidates, interval,
						hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
				if (latest != null) {
					if (hasIncrementalSavepointType) {
						keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepMonthCount);
					} else {
						survivors.add(RetentionPolicy.KeepMonthCount, latest);
					}
				}

				if (request.isBackupToTape()) {
					latest = findLatest(applyJobRetentionCandidates, interval);
					if (latest != null) {
						DateTime expired = latest.plusMonths(request.getKeepMonthCount());
						if (!neverExpiredList.contains(latest)) {
							expiredMap.put(latest, expired);
						}
					}
				}

				to = to.minusMonths(1);
				from = from.minusMonths(1);
			}
			if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
				DateTime expired = lastSavepoint.plusMonths(request.getKeepMonthCount());
				expiredMap.put(lastSavepoint, expired);
			}
		}

		if (request.getKeepYearCount() != null) {
			// The first interval covers the current calendar year, from the first day of this year
			// to the first day of next year.
			DateTime to = nowTz.plusYears(1).withTimeAtStartOfDay().withDayOfYear(1);
			DateTime from = to.minusYears(1);
			for (int year = 0; year < request.getKeepYearCount(); year++) {
				Interval interval = new Interval(from, to);
				DateTime latest = findLatest(applyJobRetentionCandidates, interval,
						hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
				if (latest != null) {
					if (hasIncrementalSavepointType) {
						keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepYearCount);
					} else {
						survivors.add(RetentionPolicy.KeepYearCount, latest);
					}
				}

				if (request.isBackupToTape()) {
					latest = findLatest(applyJobRetentionCandidates, interval);
					if (latest != null) {
						DateTime expired = latest.plusYears(request.getKeepYearCount());
						if (!neverExpiredList.contains(latest)) {
							expiredMap.put(latest, expired);
						}
					}
				}

				to = to.minusYears(1);
				from = from.minusYears(1);
			}
			if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
				DateTime expired = lastSavepoint.plusYears(request.getKeepYearCount());
				expiredMap.put(lastSavepoint, expired);
			}
		}

		// Savepoints that jobs still use as sources are kept. A referenced timestamp that is not
		// among the candidates is added directly in full mode, while in incremental mode the chain
		// walk finds no index and adds nothing.
		if (request.getTargetItem() != null) {
			List<DateTime> dependantSavepoints = getDependantSavepoints(request.getTargetItem());
			for (DateTime dependantSavepoint : dependantSavepoints) {
				if (hasIncrementalSavepointType) {
					keepSavepointChain(dependantSavepoint, timestampSavepointMap, candidates, survivors, RetentionPolicy.AdditionalSavePoint);
				} else {
					survivors.add(RetentionPolicy.AdditionalSavePoint, dependantSavepoint);
				}
			}
		}

		// Expiry data stays empty unless the request is for a tape copy.
		return new DetermineSurvivorsResponse(survivors.unique(), survivors.getUsedPolicies(), nowTz, targetTimezone, expiredMap, neverExpiredList);
	}

	public void keepSavepointChain(DateTime timestamp,
									    Map<DateTime, Savepoint> timestampSavepointMap,
									    List<DateTime> candidates,
									    Set<DateTime> survivors,
									    Map<DateTime, DateTime> expiredMap,
									    DateTime expired) {
		int index = candidates.indexOf(timestamp);
		for (int i = index; i >= 0; i--) {
			DateTime candidate = candidates.get(i);
			survivors.add(candidate);
			// Each chain member gets the same expiry time, and only when both the map and the time
			// are given.
			if (expiredMap != null && expired != null) {
				expiredMap.put(candidate, expired);
			}
			// Every candidate on the walk must have a map entry, since its type is read to find
			// where the chain stops.
			if (timestampSavepointMap.get(candidate).getType().equals(Savepoint.TYPE.FULL)) {
				break;
			}
		}
	}

	/**
	 * Same chain walk as the overload above, but each member is recorded under the given policy so
	 * the response can report why it survived.
	 */
	public void keepSavepointChain(DateTime timestamp,
									    Map<DateTime, Savepoint> timestampSavepointMap,
									    List<DateTime> candidates,
									    SurvivorsCounter survivors,
									    RetentionPolicy retentionPolicy) {
		int index = candidates.indexOf(timestamp);
		for (int i = index; i >= 0; i--) {
			DateTime candidate = candidates.get(i);
			survivors.add(retentionPolicy, candidate);
			if (timestampSavepointMap.get(candidate).getType().equals(Savepoint.TYPE.FULL)) {
				break;
			}
		}
	}

	/**
	 * Loads the target, computes survivors, and removes every other savepoint through the
	 * hypervisor integration. Quiet returns happen when the target is missing, when there is
	 * nothing to consider, when all are kept, or when the system time has changed; any failure is
	 * wrapped in SavepointServiceException.
	 */
	public void applySavepointPolicy(ApplySavepointPolicyRequest request) throws SavepointServiceException {
		try {
			Identifiable targetObject = InventoryUtils.get(gr, request.getTargetObjectVid());
			if (targetObject == null) {
				alerter.l7warn("services.savepoint.no.target");
				return;
			}
			alerter.l7info("services.savepoint.progress", String.valueOf(request));

			// Savepoints sharing a creation timestamp collapse into one map entry, the later one
			// in list order winning, so only that one can be matched for removal.
			Map<DateTime, Savepoint> timestampSavepointMap = prepareTimestampSavepointMap(request.getMaxSavepointCount(), targetObject);
			if(timestampSavepointMap == null) {
				alerter.l7info("services.savepoint.progress3");
				return;
			}

			// One INCREMENTAL savepoint is enough to switch every policy to chain-preserving mode.
			boolean hasIncrementalSavepointType = false;
			for (Savepoint sp : timestampSavepointMap.values()) {
				if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
					hasIncrementalSavepointType = true;
					break;
				}
			}

			DetermineSurvivorsResponse response = determineSurvivors(new DetermineSurvivorsRequest()
																	.setTargetTimezoneId(request.getTargetTimezoneId())
																	.setCandidates(timestampSavepointMap)
																	.setHasIncrementalSavepointType(hasIncrementalSavepointType)
																	.setMaxSavepointCount(request.getMaxSavepointCount())
																	.setKeepDayCount(request.getKeepDayCount())
																	.setKeepMonthCount(request.getKeepMonthCount())
																	.setKeepWeekCount(request.getKeepWeekCount())
																	.setKeepYearCount(request.getKeepYearCount())
																	.setTargetItem(targetObject));

			// Removing the survivors from the map leaves exactly the timestamps to delete.
			response.getSurvivors().forEach(timestampSavepointMap::remove);
			if (timestampSavepointMap.isEmpty()) {
				alerter.l7info("services.savepoint.progress4"
						, dumpSurvivorInfo(response.getSurvivors(), response.getTimeZone())
						, response.getReferencePoint()
						, dumpRetentionPolicyInfo(response.getUsedRetentionPolicies(), response.getTimeZone()));
				return;
			}

			// The timestamps are copied out because the entities in the map came from an earlier
			// read, and the savepoints to remove are resolved again from the reattached holder.
			Set<DateTime> toRemoveTimestampSet = new HashSet<>(timestampSavepointMap.keySet());
			List<Savepoint> toRemove = new ArrayList<>(timestampSavepointMap.size());

			// The savepoints are matched by creation time inside a read closure so that the
			// holder's savepoint list can be loaded after reattaching.
			gr.read(() -> {
				HasSavepoints savepointHolder = (HasSavepoints) gr.reattach(targetObject);
				for (Savepoint sp : savepointHolder.getSavepoints()) {
					if (toRemoveTimestampSet.contains(sp.getCreated())) {
						toRemove.add(sp);
					}
				}
			});

			alerter.l7info("services.savepoint.progress2", toRemove.size(),
			                                               dumpSavepointInfo(toRemove, response.getTimeZone()),
			                                               dumpSurvivorInfo(response.getSurvivors(), response.getTimeZone()),
			                                               response.getReferencePoint(),
			                                               dumpRetentionPolicyInfo(response.getUsedRetentionPolicies(), response.getTimeZone()));
			// Savepoints are not removed while the system time has changed
			if (timeCounterService.systemTimeChanged()) {
				return;
			}
			// The integration is chosen by the target's hypervisor type, so the target must also
			// be HypervisorTypeAware; the cast fails otherwise.
			SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(((HypervisorTypeAware) targetObject).getHvType());
			integration.removeSavepoints(targetObject, toRemove, BackupObject.REMOVE_ACTION.JOB_LEGACY_RETENTION);

			alerter.l7info("services.savepoint.removed.by.apply.retention.policy", CommonUtils.extractIdsToList(toRemove));
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/* Find out savepoints which are referenced by jobs */
	public List<DateTime> getDependantSavepoints(final Identifiable targetObject) throws Exception {
		// Returns the creation times of the target's savepoints that appear in the dependent-jobs
		// blocking list under the SOURCES filter, matched by the savepoint's inventory vid. An
		// empty savepoint list skips the job query.
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				HasSavepoints savepointHolder = (HasSavepoints) gr.reattach(targetObject);
				List<Savepoint> savepoints = savepointHolder.getSavepoints();

				if (savepoints.isEmpty()) {
					return (T) Collections.emptyList();
				}

				// Mark savepoints referenced by some jobs
				GetDependentJobsRequest request = new GetDependentJobsRequest()
										.setFilter(Job.FILTER_TYPE.SOURCES)
										.setItemList(savepoints)
										;
				GetDependentJobsResponse response = jobService.getDependentJobs(request);
				Set<String> referencedSavepoints = new HashSet<>(response.getBlockingVidList());

				List<DateTime> toRemoveSavepoints = new ArrayList<>(savepoints.size());
				for (Savepoint sp : savepoints) {
					// Savepoints are compared by vid because the job service reports blocking
					// items as vid strings.
					if (referencedSavepoints.contains(InventoryTypeService.toVid(sp))) {
						toRemoveSavepoints.add(sp.getCreated());
					}
				}
				return (T) toRemoveSavepoints;
			}
		});
	}

	/* Find out referenced savepoints of all given backup objects */
	public Set<DateTime> getDependantSavepoints(List<BackupObject> backupObjects) throws Exception {
		// Unions the referenced timestamps of each backup object, using one read per object;
		// duplicate timestamps across objects appear once.
		Set<DateTime> spSet = new HashSet<>();
		for (BackupObject bo : backupObjects) {
			spSet.addAll(getDependantSavepoints(bo));
		}
		return spSet;
	}

	/**
	 * Returns null when retention has nothing to do, otherwise a map of every savepoint by
	 * creation time.
	 */
	private Map<DateTime, Savepoint> prepareTimestampSavepointMap(final @N Integer  maxSpCount, final Identifiable targetObject) throws Exception {
		return (Map<DateTime, Savepoint>) gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				HasSavepoints savepointHolder = (HasSavepoints) gr.reattach(targetObject);
				List<Savepoint> savepoints = savepointHolder.getSavepoints();

				int savepointCount = savepoints.size();
				// Work is needed only with at least two savepoints and, when a maximum is set,
				// more than that maximum. Example: a maximum of 5 with 5 savepoints returns null,
				// and so does a single savepoint with no maximum.
				if ((maxSpCount == null || savepointCount > maxSpCount) && savepointCount > 1) {
					Map<DateTime, Savepoint> toRemoveTimestampSavepointMap = new HashMap<>(savepointCount);
					for (Savepoint sp : savepoints) {
						toRemoveTimestampSavepointMap.put(sp.getCreated(), sp);
					}
					return (T) toRemoveTimestampSavepointMap;
				}
				return null;
			}
		});
	}

	/**
	 * A savepoint counts as user-protected when it is marked keep forever or carries any
	 * expiration date; a missing map entry is unprotected.
	 */
	private boolean isSavepointProtectedByUser(boolean isBackupFromTape, Map<DateTime, Savepoint> timestampSavepointMap, DateTime candidate) {
		if (isBackupFromTape) {
			// user protection is not applied for tape backup copies
			return false;
		}
		Savepoint sp = timestampSavepointMap.get(candidate);
		if (sp != null) {
			return (Savepoint.PROTECTED_POLICY.KEEP_FOREVER == sp.getProtectedPolicy()) || (sp.getExpirationDate() != null);
		}
		return false;
	}

	/**
	 * Is supported immutable objects lock at repository level
	 */
	private boolean isSupportedImmutableLock(BackupRepository repository) {
		// The repository is reattached first so its lock-support flag can be read.
		repository = gr.reattach(repository);
		return repository.isImmutableObjectLockSupported();
	}

	/**
	 * Is savepoint protected by immutable at repository level?
	 * @param serverTime server time of immutable repository
	 */
	private boolean isSavepointProtectedByImmutable(Map<DateTime, Savepoint> timestampSavepointMap, DateTime candidate, DateTime serverTime) {
		// A savepoint is immutable-protected when its lock expiry is still ahead of the
		// repository's server time; the shifted local expiry itself is not used here.
		Savepoint sp = timestampSavepointMap.get(candidate);
		if (sp != null) {
			DateTime expiredTime = getImmutableExpiredDate(sp, serverTime);
			return expiredTime != null;
		}
		return false;
	}

	/**
	 * Is savepoint still immutable at the given repository server time
	 */
	public boolean isImmutableSavepoint(Savepoint savepoint, DateTime serverTime) {
		// False when the savepoint, its lock expiry or the server time is null, or when the lock
		// has already expired.
		return getImmutableExpiredDate(savepoint, serverTime) != null;
	}

	/* Get immutable expired date, shifted from repository serverTime to local time */
	public DateTime getImmutableExpiredDate(Savepoint savepoint, DateTime currentServerTime) {
		// Null inputs and a missing lock expiry mean the savepoint is not treated as immutable.
		if (savepoint == null || savepoint.getImmutableExpired() == null || currentServerTime == null) {
			return null;
		}

		DateTime immutableExpiredTime = savepoint.getImmutableExpired();
		// Local now is taken before the comparison, so the returned time is as far past local now
		// as the lock expiry is past server time.
		DateTime currentLocaltime = DateTime.now();
		if (immutableExpiredTime.isBefore(currentServerTime)) {
			return null;
		}
		// Example: server time 10:00, lock expiry 12:00 and local time 10:05 give a two-hour
		// difference and a result of 12:05 local.
		long diffTimeInMs = immutableExpiredTime.getMillis() - currentServerTime.getMillis();
		return currentLocaltime.plus(diffTimeInMs);
	}

	/**
	 * When the id is null or the lookup yields nothing, the holder's last savepoint (or the last
	 * one with a root disk) is used. The second response flag marks that fallback, and the third
	 * is true only if an id was asked for yet not found.
	 */
	@Transactional(readOnly = true)
	public <T extends HasSavepoints & Identifiable> SavepointSelectionResponse selectSavepoint(@N Long savepointId, T instance, boolean checkRootDisk) throws SavepointServiceException {
		try {
			Savepoint sp = (savepointId != null) ? gr.get(Savepoint.class, savepointId) : null;
			if(sp == null) {
				instance = gr.reattach(instance);
				sp = checkRootDisk ? instance.getLastSavepointHasRootDisk() : instance.getLastSavepoint();
				return new SavepointSelectionResponse(sp, true, savepointId != null);
			}
			return new SavepointSelectionResponse(sp, false, false);
		} catch(Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Returns true with the state when any savepoint from the end of the list back to the nearest
	 * FULL is CORRUPTED or NOT_FOUND, and false with null otherwise. Example: FULL ok, INC ok, INC
	 * corrupted returns true and CORRUPTED.
	 */
	@Transactional(readOnly = true)
	public <T extends HasSavepoints & Identifiable> Pair<Boolean, Savepoint.CHECK_STATE> getLastSavepointCorruptedOrNotFound(T instance) throws SavepointServiceException {
		try {
			instance = gr.reattach(instance);
			List<Savepoint> savepoints = instance.getSavepoints();
			if ((savepoints == null) || savepoints.isEmpty()) {
				return new ImmutablePair<Boolean, Savepoint.CHECK_STATE>(false, null);
			}

			Savepoint savepoint;
			Savepoint.CHECK_STATE checkState;
			// The walk runs from the list's end, so the list is expected to be ordered oldest
			// first.
			for (int savepointIndex = savepoints.size()-1; savepointIndex >= 0; savepointIndex--) {
				savepoint = savepoints.get(savepointIndex);
				checkState = savepoint.getCheckState();
				if (Savepoint.CHECK_STATE.CORRUPTED.equals(checkState) || Savepoint.CHECK_STATE.NOT_FOUND.equals(checkState)) {
					return new ImmutablePair<Boolean, Savepoint.CHECK_STATE>(true, checkState);
				}

				// The FULL savepoint is checked before the break, so a broken FULL also marks the
				// chain.
				if (Savepoint.TYPE.FULL.equals(savepoint.getType())) {
					break;
				}
			}
			return new ImmutablePair<Boolean, Savepoint.CHECK_STATE>(false, null);
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Returns the newest timestamp inside the interval that is strictly after the optional lower
	 * bound. In incremental mode a FULL savepoint in the interval wins over a newer incremental,
	 * so the kept chain starts from a full backup.
	 */
	private DateTime findLatest(List<DateTime> timestamps, Interval interval,
	                           boolean hasIncrementalSavepointType, Map<DateTime, Savepoint> timestampSavepointMap,
	                           @N DateTime minDateTime) {
		DateTime latest = null;
		DateTime latestFullSavepoint = null;
		for (DateTime timestamp : timestamps) {
			// A null lower bound admits every timestamp; equality with the bound excludes it.
			if (minDateTime == null || timestamp.getMillis() > minDateTime.getMillis()) {
				if (interval.contains(timestamp)) {
					if (hasIncrementalSavepointType) {
						Savepoint savepoint = timestampSavepointMap.get(timestamp);
						if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
							if (latestFullSavepoint == null || timestamp.isAfter(latestFullSavepoint)) {
								latestFullSavepoint = timestamp;
							}
						}
					}
					if (latest == null || timestamp.isAfter(latest)) {
						latest = timestamp;
					}
				}
			}
		}
		// When the interval holds no FULL savepoint, the newest incremental is returned and the
		// caller's chain walk keeps its FULL from before the interval.
		return latestFullSavepoint != null ? latestFullSavepoint : latest;
	}

	/**
	 * Plain newest-in-interval lookup with no lower bound and no FULL preference, used for tape
	 * expiry.
	 */
	private DateTime findLatest(List<DateTime> timestamps, Interval interval) {
		DateTime latest = null;
		for (DateTime timestamp : timestamps) {
			if (interval.contains(timestamp)) {
				if (latest == null || timestamp.isAfter(latest)) {
					latest = timestamp;
				}
			}
		}
		return latest;
	}

	/**
	 * Removes the target's savepoints whose UUID is in the request, using the request's remove
	 * action. UUIDs that match nothing are ignored, and the log lists times in UTC.
	 */
	public void removeSavepoint(RemoveSavepointRequest request) throws SavepointServiceException {
		try {
			Identifiable targetObject = InventoryUtils.get(gr, request.getTargetObjectVid());
			if (targetObject == null) {
				alerter.l7warn("services.savepoint.no.vm.target");
				return;
			}

			List<Savepoint> toRemove = new ArrayList<>();
			gr.read(() -> {
				HasSavepoints savepointHolder = (HasSavepoints) gr.reattach(targetObject);
				for (Savepoint sp : savepointHolder.getSavepoints()) {
					// The request's UUID collection is probed once for each savepoint of the
					// holder.
					if (request.getSavePointUuid().contains(sp.getUuid())) {
						toRemove.add(sp);
					}
				}
			});
			// A target is still passed to the integration when nothing matched, with an empty
			// list.
			alerter.l7info("services.savepoint.vm.progress", toRemove.size(), targetObject.getName(), dumpSavepointInfo(toRemove, DateTimeZone.UTC));
			SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(((HypervisorTypeAware) targetObject).getHvType());
			integration.removeSavepoints(targetObject, toRemove, request.getRemoveAction());
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Get the newest valid FULL savepoint
	 */
	public Savepoint getLastFullValidSavepoint(List<Savepoint> savepoints) {
		// Scans from the end and returns the first FULL savepoint that reports itself accessible,
		// or null when none does.
		Savepoint lastUncorruptedSp = null;
		Savepoint savepoint;
		int size = savepoints.size();
		for (int i = size - 1; i >= 0; i--) {
			savepoint = savepoints.get(i);
			if (savepoint.getType() == Savepoint.TYPE.FULL && savepoint.isAccessible()) {
				lastUncorruptedSp = savepoint;
				break;
			}
		}
		return lastUncorruptedSp;
	}

	/**
	 * Get the newest FULL savepoint with the given check state
	 */
	public Savepoint getLastFullInvalidSavepoint(List<Savepoint> savepoints, Savepoint.CHECK_STATE checkState) {
		// Compares the check state by reference, which is exact for enum constants; a null state
		// matches FULL savepoints with no state.
		Savepoint lastCorruptedSp = null;
		Savepoint savepoint;
		int size = savepoints.size();
		for (int i = size - 1; i >= 0; i--) {
			savepoint = savepoints.get(i);
			if (savepoint.getType() == Savepoint.TYPE.FULL && savepoint.getCheckState() == checkState) {
				lastCorruptedSp = savepoint;
				break;
			}
		}
		return lastCorruptedSp;
	}

	/**
	 * Counts corrupted FULL savepoints and finds the newest corrupted and newest uncorrupted FULL
	 * from the end of the list.
	 */
	public CollectFullSavepointsCorruptionStateResponse collectFullSavepointsCorruptionState(List<Savepoint> savepoints) {
		int size = savepoints.size();
		int corrupted = 0;
		Savepoint lastCorruptedSp = null;
		Savepoint lastUncorruptedSp = null;
		Savepoint savepoint;
		for (int i = size - 1; i >= 0; i--) {
			savepoint = savepoints.get(i);
			if (savepoint.getType() == Savepoint.TYPE.FULL) {
				if (savepoint.isCorrupted()) {
					corrupted++;
					if (lastCorruptedSp == null) {
						lastCorruptedSp = savepoint;
					}
				} else if (lastUncorruptedSp == null) {
					lastUncorruptedSp = savepoint;
				}
			}
		}

		// The second count is the list size minus corrupted FULLs, so it includes non-FULL
		// savepoints. Example: 5 savepoints with 2 FULL, 1 of them corrupted, give counts 1 and 4.
		return new CollectFullSavepointsCorruptionStateResponse(corrupted, size - corrupted, lastCorruptedSp, lastUncorruptedSp);
	}

	/**
	 * Returns null for a savepoint without stored metadata, before the owning backup object is
	 * ever looked up; metadata is otherwise parsed by the integration for that object's hypervisor
	 * type.
	 */
	public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointServiceException {
		try {
			savepoint = gr.reattach(savepoint);
			if (savepoint.getMetadata() == null || savepoint.getMetadata().isEmpty()) {
				return null;
			}
			// A savepoint with metadata must belong to a backup object; the thrown exception is
			// caught below and wrapped again.
			Long parentBackupObjectId = savepoint.getBackupObjectSavepointId();
			if (parentBackupObjectId == null) {
				throw new SavepointServiceException(Lang.get("services.savepoint.not.bo"));
			}
			BackupObject bo = gr.get(BackupObject.class, parentBackupObjectId);
			CommonConstants.HvType hvType = bo.getHvType();
			SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
			return integration.getSavepointMetadata(savepoint);
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public SavepointMetadata getSavepointMetadata(String sourceVid, String savepointVid) {
		SavepointMetadata savepointMetadata = null;
		try {
			// Only the null savepoint vid case resolves metadata, from the source item's last
			// savepoint; failures are logged and return null.
			if (savepointVid == null) {
				HasSavepoints sourceItem = (HasSavepoints) InventoryUtils.getExisting(gr, sourceVid);
				Savepoint savePoint = sourceItem.getLastSavepoint();
				savepointMetadata = getSavepointMetadata(savePoint);
			}
		} catch (SavepointServiceException e) {
			alerter.error(e);
		}
		return savepointMetadata;
	}

	/**
	 * Like the lookups below, this delegates to the DAO and wraps any failure in
	 * SavepointServiceException.
	 */
	@Transactional(readOnly = true)
	public Savepoint getLatestSavepoint(String itemVid) throws SavepointServiceException {
		try {
			return savepointDao.getLatestSavepoint(itemVid);
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public Savepoint getSavepoint(String itemVid, String savepointUuid) throws SavepointServiceException {
		try {
			return savepointDao.getSavepoint(itemVid, savepointUuid);
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public Savepoint getPreviousSavepoint(long backupObjectSavepointId, DateTime created) throws SavepointServiceException {
		try {
			return savepointDao.getPreviousSavepoint(backupObjectSavepointId, created);
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public List<ShortSavepointInfo> getBasicSavepointInfo(String itemVid) throws SavepointServiceException {
		try {
			return savepointDao.getBasicSavepointInfo(itemVid);
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Builds one localized line per savepoint with its creation time shown in the given zone; trim
	 * drops the final newline.
	 */
	private String dumpSavepointInfo(List<Savepoint> savepoints, DateTimeZone timeZone) {
		StringBuilder result = new StringBuilder();
		if(!savepoints.isEmpty()) {
			for (Savepoint savepoint : savepoints) {
				result.append(Lang.get("services.savepoint.progress2.detail", savepoint.getId(), savepoint.getUuid(), savepoint.getType(), savepoint.getCreated().withZone(timeZone))).append("\n");
			}
		}
		return result.toString().trim();
	}

	/**
	 * Renders the surviving timestamps in the given zone for the progress messages.
	 */
	private String dumpSurvivorInfo(Collection<DateTime> survivors, DateTimeZone timeZone) {
		List<DateTime> survivorList = survivors.stream().map(it -> it.withZone(timeZone)).collect(Collectors.toList());
		return CommonUtils.toString(survivorList);
	}

	/**
	 * Produces one line per policy in the form POLICY -> count: times, shifting each time into the
	 * given zone.
	 */
	private String dumpRetentionPolicyInfo(Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies, DateTimeZone timeZone) {
		StringBuilder dump = new StringBuilder();
		for (Map.Entry<RetentionPolicy, Set<DateTime>> entry : usedRetentionPolicies.entrySet()) {
			List<DateTime> savepointDateList = entry.getValue().stream().map(it -> it.withZone(timeZone)).collect(Collectors.toList());
			dump.append(entry.getKey()).append(" -> ").append(savepointDateList.size()).append(": ").append(CommonUtils.toString(savepointDateList)).append("\n");
		}
		return dump.toString().trim();
	}

	// Update physical metadata file of savepoint
	public void updateSavepointMetadata(Savepoint savepoint, byte[] savepointMetadata) throws SavepointServiceException {
		try {
			// Writes new metadata into the savepoint's physical file in its backup object's
			// repository through the tenant's plugin repository service.
			BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
			if (backupObject == null) {
				throw new SavepointServiceException(Lang.get("services.savepoint.not.bo"));
			}

			BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
			RepositoryService pluginService = pluginRepositoryService.get();
			PluginBackupRepository pbr = backupDiscoveryService.toPluginType(backupRepository, false);
			RepositoryResponse repoResponse = pluginService.updateSavepointMetadata(new UpdateSavepointMetadataRequest(pbr, backupObject.getUuid(), savepoint.getUuid(), savepointMetadata));
			RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
			// A non-OK repository result is logged and thrown; the catch below logs a second
			// message to the backup channel and wraps that exception again.
			if (response.getResult() != REPOSITORY_RESULT.OK) {
				alerter.l7error(Options.prefixedBy(savepoint), "services.savepoint.update.physical.metadata.failed");
				throw new SavepointServiceException(Lang.get("services.savepoint.update.physical.metadata.failed"));
			}
		} catch (Throwable t) {
			// Every failure path, including a missing backup object, logs here before rethrowing.
			alerterBackup.l7error(Options.prefixedBy(savepoint), "services.savepoint.update.metadata.failed");
			alerter.error(t);
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Returns the edited metadata bytes produced by the hypervisor integration, or null after
	 * logging if any step fails.
	 */
	public byte[] editSavepointMetadata(EditSavepointMetadataRequest request) {
		try {
			Savepoint savepoint = request.getSavepoint();
			BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
			CommonConstants.HvType hvType = backupObject.getHvType();
			SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
			return integration.editSavepointInfoMetadata(request);
		} catch (Throwable t) {
			alerter.error(t);
		}
		return null;
	}

	/**
	 * Runs in one write transaction: for each backup object, savepoints with no policy or using
	 * job retention become keep forever. They stop using job retention and are saved and flushed
	 * one by one.
	 */
	public void keepForeverByJobRetention(final List<String> backupObjectVids) throws SavepointServiceException{
		try {
			gr.write(() -> {
				List<Identifiable> items = InventoryUtils.get(gr, backupObjectVids);
				for (Identifiable item : items) {
					// Items that are not backup objects are skipped without notice.
					if (item instanceof BackupObject) {
						// change protected state of savepoint
						List<Savepoint> savepointList = ((HasSavepoints) item).getSavepoints();
						for (Savepoint sp : savepointList) {
							// Savepoints that already have another policy, such as keep forever,
							// are left untouched.
							if (sp.getProtectedPolicy() == null || sp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION) {
								sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
								sp.setUseJobRetention(false);
								gr.saveAndFlush(sp);
							}
						}

					}
				}
			});
		} catch(Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Sets the default retention approach once after an upgrade or import. If a value already
	 * exists the method returns before anything is logged. Otherwise an upgrade from a version
	 * that does not support schedule retention records that fact and forces the legacy approach.
	 */
	public void updateAfterProductUpgradeOrImportFinish() {
		try {
			String useNewRetention = settingsService.getValue("system.job.default.retention.approach");
			StringBuilder logStr = new StringBuilder();
			logStr.append(Lang.get("services.savepoint.product.update.use.new.retention.for.backup.and.backup.copy", useNewRetention));
			if (useNewRetention != null) {
				return;
			}

			String isUpdateFromVersionNotSupportScheduleRetention = Boolean.FALSE.toString();
			String previousProductVersion = VersionService.getPreviousProductVersion();
			String productShortVersion = VersionService.getProductVersion().getShortVersion();
			// Schedule retention is supported if the previous version is a listed one or newer than 10.8
			boolean isFromVersionSupportScheduleRetention = Arrays.stream(CommonConstants.PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH.values())
					.anyMatch(t -> t.getValue().equals(previousProductVersion));
			// The previous version qualifies if it matches a listed value or compares greater than
			// the V_10_8 constant.
			boolean isFromVersionNewerWith10_8 = VersionComparator.compare(previousProductVersion, CommonConstants.PRODUCT_VERSION_SUPPORT_SCHEDULE_RETENTION_APPROACH.V_10_8.getValue()) > 0;
			isFromVersionSupportScheduleRetention |= isFromVersionNewerWith10_8;
			logStr.append(Lang.get(
					"services.savepoint.product.update.info",
					previousProductVersion,
					productShortVersion,
					isFromVersionSupportScheduleRetention,
					isFromVersionNewerWith10_8));
			// Upgrades from supporting versions leave the default unset here, and
			// updateJobDefaultRetentionApproach then fills it.
			if (!isFromVersionSupportScheduleRetention) {
				isUpdateFromVersionNotSupportScheduleRetention = Boolean.TRUE.toString();

				settingsService.setValue("system.job.updated.from.a.version.does.not.support.schedule.retention", isUpdateFromVersionNotSupportScheduleRetention);
				settingsService.setValue("system.job.default.retention.approach", String.valueOf(CommonConstants.JOB_DEFAULT_RETENTION_APPROACH.LEGACY_RETENTION));
			}
			logStr.append(Lang.get(
					"services.savepoint.product.update.from.version.not.support.schedule.retention",
					isUpdateFromVersionNotSupportScheduleRetention));
			alerter.l7info(logStr.toString());
		} catch (SettingServiceException e) {
			alerter.error(e);
		}
	}

	/**
	 * Sets the default approach only when none is stored yet, reading the older boolean setting to
	 * choose it.
	 */
	public void updateJobDefaultRetentionApproach() {
		try {
			String jobRetentionApproachDefault = settingsService.getValue("system.job.default.retention.approach");
			if (jobRetentionApproachDefault != null) {
				return;
			}

			String useNewRetention = settingsService.getValue("system.job.use.new.retention.for.new.backup.backup.copy.jobs");
			// Only an explicit false selects legacy retention. Example: "false" gives
			// LEGACY_RETENTION, while "true", any other text, or no value gives
			// SCHEDULE_RETENTION.
			CommonConstants.JOB_DEFAULT_RETENTION_APPROACH jobDefaultRetentionApproach = (useNewRetention != null && !Boolean.parseBoolean(useNewRetention)) ? CommonConstants.JOB_DEFAULT_RETENTION_APPROACH.LEGACY_RETENTION
					: CommonConstants.JOB_DEFAULT_RETENTION_APPROACH.SCHEDULE_RETENTION;
			settingsService.setValue("system.job.default.retention.approach", String.valueOf(jobDefaultRetentionApproach));

		} catch (SettingServiceException e) {
			alerter.error(e);
		}
	}

	/**
	 * Alert that system time has changed
	 * @throws SavepointServiceException
	 */
	public void onTimeSystemChanged() throws SavepointServiceException {
		// Raises the EventError337 alarm from the default source; failures are wrapped in
		// SavepointServiceException.
		try {
			alerter.alarmError(EventConstants.SOURCE.DEFAULT, new EventError337());
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}

	/**
	 * Dismisses every alarm of the EventError337 type.
	 */
	public void resumeSavepointRetention() {
		eventService.dismissAlarmsWithName(EventError337.class);
	}

	/**
	 * Returns the FULL savepoint at or before the given one plus every later savepoint up to the
	 * next FULL, sorted by creation time. Example: F1, I1, I2, F2, I3 with I2 given yields F1, I1,
	 * I2; with I1 given it also yields F1, I1, I2.
	 */
	@Transactional(readOnly = true)
	public List<Savepoint> getChainFullIncSavepointList(Savepoint savepoint) throws SavepointServiceException {
		try {
			//typical use case: full incremental incremental incremental last savepoint
			final List<Savepoint> chainFullInc = new ArrayList<>(1);
			savepoint = gr.reattach(savepoint);
			BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
			List<Savepoint> savepoints = bo.getSavepoints();
			if (savepoints == null || savepoints.size() == 0) {
				return Collections.emptyList();
			}

			// for an incremental savepoint, find the closest full savepoint at or before it
			Savepoint firstFullSp = null;
			// For a non-FULL savepoint the search ignores anything created after it and takes the
			// nearest FULL going back.
			if (Savepoint.TYPE.FULL != savepoint.getType()) {
				for (int i=savepoints.size()-1;i>=0;i--) {
					Savepoint sp = savepoints.get(i);
					if (sp.getCreated().getMillis() > savepoint.getCreated().getMillis()) {
						continue;
					}
					if (Savepoint.TYPE.FULL == sp.getType()) {
						firstFullSp = sp;
						chainFullInc.add(firstFullSp);
						break;
					}
				}
			} else {
				firstFullSp = savepoint;
				chainFullInc.add(firstFullSp);
			}

			if (firstFullSp == null) {
				return Collections.emptyList();
			}

			// The forward scan expects the backup object's list in ascending creation order and
			// stops at the first FULL after the chain start.
			for (Savepoint sp : savepoints) {
				if (sp.getCreated().getMillis() <= firstFullSp.getCreated().getMillis()) {
					continue;
				}

				if (Savepoint.TYPE.FULL == sp.getType()) {
					break;
				}
				chainFullInc.add(sp);
			}
			// sorted by creation date
			return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
		} catch (Throwable t) {
			throw new SavepointServiceException(t);
		}
	}
}
