/*
 * Runs a full compliance scan over all jobs while holding the shared state lock. It clears all
 * recorded usage, records it again for every eligible job, checks each job that is not already
 * offending, and then re-checks the offending jobs so they are judged against the recalculated
 * usage. Non-null statuses are collected by job id, and after the lock is released earlier limit
 * alarms are dismissed and new ones are raised, grouped by unit type. A failure on one job is
 * logged and the scan moves on.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.LimitViolationHardAlarm;
import com.company.product.services.licensing.events.LimitVmProtectedViolationHardAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckJobsForLicenseComplianceOperation extends AbstractLicensingOperation {

	/**
	 * Public entry point; any failure reaches the caller wrapped in LicensingServiceException.
	 */
	public void run(TenantLocal<LicensingState> state) throws LicensingServiceException {
		checkAllJobsLicenseCompliance(state);
	}

	@Autowired
	private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;

	private void checkAllJobsLicenseCompliance(TenantLocal<LicensingState> state) throws LicensingServiceException {
		try {
			alerter.l7info("services.licensing.scan.start");
			long start = System.currentTimeMillis();

			// Insertion order is kept: non-offending jobs come first in name order, then the
			// re-checked offending jobs, and alarm job lists follow this order.
			Map<Long, Pair<Job, LicensingJobStatus>> scanResult = new LinkedHashMap<>(5);

			synchronized (state) {
				// With no state the method returns at once, so no alarms are changed and the
				// completion message is not logged.
				if (state.get() == null) {
					return;
				}
				List<Job> jobs = gr.getAllSortedByName(Job.class);
				List<Job> alreadyOffendingJobs = new ArrayList<>(4);

				// Usage is rebuilt before any check, so each check sees the usage of every
				// eligible job from this scan.
				resetUsageInfoState(jobs);

				for (Job job : jobs) {
					try {
						LicensingJobStatus status = licensingJobStatusService.getFor(job);
						// Jobs already offending are deferred so that they are re-checked only
						// after all other jobs have been evaluated.
						if (status != null && status.isInOffendingState()) {
							alreadyOffendingJobs.add(job);
						} else {
							LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
							if (result != null) {
								scanResult.put(job.getId(), new ImmutablePair<>(job, result));
							}
						}
					} catch (Throwable t) {
						// One job's failure is logged and that job is left out of the results; the
						// rest of the scan continues.
						alerter.error(t);
					}
				}

				/* check again the offending jobs to determine if due to recalculations those jobs are ok to run again */
				for (Job job : alreadyOffendingJobs) {
					try {
						LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
						if (result != null) {
							scanResult.put(job.getId(), new ImmutablePair<>(job, result));
						}
					} catch (Throwable t) {
						alerter.error(t);
					}
				}
			}

			// Runs outside the lock and reads the state holder again to pick the licence model.
			generatePostScanAlarms(scanResult, state);

			alerter.l7info("services.licensing.scan.done", System.currentTimeMillis() - start);
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}

	private void generatePostScanAlarms(Map<Long, Pair<Job, LicensingJobStatus>> scanResult, TenantLocal<LicensingState> state) {
		Map<AllocationInfo.UNIT_TYPE, List<Job>> violatorsPerUnitType = new HashMap<>();
		// One shared factory creates the list for each new unit type.
		Function<? super AllocationInfo.UNIT_TYPE, ? extends List<Job>> function = unit_type -> new ArrayList<>();

		Set<Job> limitProtectedVmCountViolators = new LinkedHashSet<>(3);
		// Every limit-violation alarm name is dismissed before new alarms are raised, so
		// violations that were resolved disappear.
		alerter.dismissAlarmsWithName(LimitViolationHardAlarm.LIC6_UNIT_TYPE_TO_EVENT_NAME.values().toArray(new String[0]));
		// For workload licences only the VM state counts; a violating real-time replication job
		// goes under WORKLOAD_FOR_RTR and any other job under WORKLOAD.
		if (state.get().isWorkloadLicense()) {
			for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
				if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getVmState())) {
					violatorsPerUnitType.computeIfAbsent(data.getOne() != null && data.getOne().getType() == Job.TYPE.REAL_TIME_REPLICATION ? AllocationInfo.UNIT_TYPE.WORKLOAD_FOR_RTR : AllocationInfo.UNIT_TYPE.WORKLOAD, function).add(data.getOne());
				}
			}
		} else {
			IntegrationHolder<LicensingIntegration> integrationHolder = integrationLocatorService.getIntegrations(LicensingIntegration.class);

			for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
				LicensingJobStatus jobStatus = data.getTwo();
				Job job = data.getOne();

				if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getSocketState())) {
					violatorsPerUnitType.computeIfAbsent(job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? AllocationInfo.UNIT_TYPE.SOCKET_FOR_RTR : AllocationInfo.UNIT_TYPE.SOCKET, function).add(job);
				}

				// A set is used so that each job appears only once in the protected-VM alarm.
				if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getProtectedVmState())) {
					limitProtectedVmCountViolators.add(data.getOne());
				}

				if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getVmState())) {
					// The unit type comes from the job's hypervisor integration, but real-time
					// replication jobs always go under VM_FOR_RTR.
					AllocationInfo.UNIT_TYPE unitType = integrationHolder.get(job.getHvType()).getAllocationUnitType();
					violatorsPerUnitType.computeIfAbsent(job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? AllocationInfo.UNIT_TYPE.VM_FOR_RTR : unitType, function).add(job);
				}
			}
		}

		// One alarm is raised per unit type: two socket violators and one real-time replication
		// socket violator give one SOCKET alarm listing two jobs and one SOCKET_FOR_RTR alarm
		// listing one job.
		for (AllocationInfo.UNIT_TYPE unitType : violatorsPerUnitType.keySet()) {
			List<Job> jobs = violatorsPerUnitType.get(unitType);

			if (jobs != null && !jobs.isEmpty()) {
				alerter.alarmError(EventConstants.SOURCE.LICENSING, new LimitViolationHardAlarm(jobs, unitType, brandingResolver.getProductSalesEmail()));
			}
		}

		if (!limitProtectedVmCountViolators.isEmpty()) {
			alerter.alarmError(EventConstants.SOURCE.LICENSING, new LimitVmProtectedViolationHardAlarm(limitProtectedVmCountViolators));
		}
	}

	/**
	 * Clears all recorded job usage and then records it again from the given jobs. If recording
	 * fails, the error is only logged, and the checks run against the usage recorded up to the
	 * failing job.
	 */
	private void resetUsageInfoState(List<Job> jobs) {
		licensedUnitsManagementService.resetAllJobStates();

		try {
			updateJobUsage(jobs);
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

}
