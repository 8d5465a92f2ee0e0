/*
 * Decides whether one job may run under the tenant's license and records the result. checkJob
 * loads the job's saved LicensingJobStatus, or starts one with the socket, VM and protected VM
 * states all NORMAL. It sends those three states, their violation dates and every limit from the
 * LicensingState and the request to the LicensingIntegration registered for the job's hypervisor
 * type. It then folds the returned states back into the status and saves it. The response pairs
 * the saved status with the item lists the integration reported.
 */
package com.company.product.services.licensing.core;

import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.call.CheckJobRequest;
import com.company.product.services.licensing.core.call.JobCheckResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus.LIMIT_STATE;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks one job against the license limits through the licensing integration of its hypervisor
 * and keeps the job's limit states: a state entering VIOLATED gets its violation date, and a job in
 * a VIOLATED_DISABLED state is not licensed to run.
 */
@Service
public class JobCheckerService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LicensingJobStatusService licensingJobStatusService;

    public JobCheckResponse checkJob(CheckJobRequest request) throws LicensingServiceException {
        try {
            Job job = request.getJob();
            LicensingState state = request.getState();
            // Read once, so the request's now and any violation date set below carry the same
            // instant.
            DateTime now = DatetimeUtils.getCurrentDatetime();

            LicensingJobStatus status = licensingJobStatusService.getFor(job);
            // A job that was never checked has no saved status; this fresh one is only persisted
            // by saveStatus further down.
            if (status == null) {
                status = new LicensingJobStatus().setJobId(job.getId()).setSocketState(LIMIT_STATE.NORMAL)
                        .setVmState(LIMIT_STATE.NORMAL).setProtectedVmState(LIMIT_STATE.NORMAL);
            }

            // Besides the limits, the integration gets the previous states and violation dates,
            // which checkJob itself never resets. The two global socket limits come from the
            // request, every other limit from the LicensingState.
            CheckLimitedItemUsageRequest usageRequest = new CheckLimitedItemUsageRequest()
                    .setJob(job)
                    .setNow(now)
                    .setSocketState(status.getSocketState())
                    .setSocketViolationDate(status.getSocketViolationDate())
                    .setVmState(status.getVmState())
                    .setVmViolationDate(status.getVmViolationDate())
                    .setProtectedVmState(status.getProtectedVmState())
                    .setProtectedVmViolationDate(status.getProtectedVmViolationDate())
                    .setSocketLimit(state.getLicenseSocketLimitValue())
                    .setVmLimit(state.getLicenseVmLimitValue())
                    .setProtectedVmLimit(state.getProtectedVmsLimitValue())
                    .setEc2InstanceLimit(state.getLicenseEc2InstanceUnitLimitValue())
                    .setPhysicalServerLimit(state.getLicensePhysicalServerUnitLimitValue())
                    .setPhysicalWorkstationLimit(state.getLicensePhysicalWorkstationUnitLimitValue())
                    .setOffice365UserLimit(state.getLicenseOffice365UserUnitLimitValue())
                    .setOracleDatabaseLimit(state.getLicenseOracleDatabaseUnitLimitValue())
                    .setNasSizeLimit(state.getLicenseNasUnitLimitValue())
                    .setGlobalSocketLimit(request.getGlobalSocketLimit())
                    .setSocketLimitForRtr(state.getLicenseSocketLimitValueForRtr())
                    .setVmLimitForRtr(state.getLicenseVmLimitValueForRtr())
                    .setGlobalSocketLimitForRtr(request.getGlobalSocketLimitForRtr())
                    .setProtectedVmLimitForRtr(state.getProtectedVmsLimitValueForRtr())
                    .setWorkloadLicense(state.isWorkloadLicense())
                    .setLimitMode(state.getLicenseUnitLimitType());

            // The integration is picked by the job's hv type, so usage is counted by the
            // integration of that hypervisor.
            LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(job.getHvType());
            CheckLimitedItemUsageResponse usage = integration.checkLimitedItemUsage(usageRequest);

            // A null state in the response means no verdict for that item, and the stored state
            // and date are kept. The violation date is stamped only on the move into VIOLATED:
            // NORMAL then VIOLATED sets it to now, and a second VIOLATED check leaves that first
            // date in place. Leaving VIOLATED does not clear it.
            if (usage.getSocketState() != null) {
                if (usage.getSocketState() == LIMIT_STATE.VIOLATED && status.getSocketState() != LIMIT_STATE.VIOLATED) {
                    status.setSocketViolationDate(now);
                }
                status.setSocketState(usage.getSocketState());
            }
            // Same rule as for the socket state, applied to the VM state and its date.
            if (usage.getVmState() != null) {
                if (usage.getVmState() == LIMIT_STATE.VIOLATED && status.getVmState() != LIMIT_STATE.VIOLATED) {
                    status.setVmViolationDate(now);
                }
                status.setVmState(usage.getVmState());
            }
            // Same rule again, for the protected VM state and its date.
            if (usage.getProtectedVmState() != null) {
                if (usage.getProtectedVmState() == LIMIT_STATE.VIOLATED && status.getProtectedVmState() != LIMIT_STATE.VIOLATED) {
                    status.setProtectedVmViolationDate(now);
                }
                status.setProtectedVmState(usage.getProtectedVmState());
            }
            // Saved on every check, also when nothing changed, so the first check of a job always
            // creates its record.
            licensingJobStatusService.saveStatus(status);

            // The licensed flag is the negation of reachedTerminalState on the saved status; the
            // item lists are passed on from the integration's response.
            return new JobCheckResponse(!status.reachedTerminalState(), status, usage.getHostList(), usage.getVmList(),
                    usage.getEc2InstanceList(), usage.getPhysicalServerList(), usage.getPhysicalWorkstationList(),
                    usage.getOffice365UserList(), usage.getOracleDatabaseServerList(), usage.getNasList());
        } catch (Throwable t) {
            // Every failure, including runtime errors from the integration or the status service,
            // reaches the caller as LicensingServiceException.
            throw new LicensingServiceException(t);
        }
    }
}
