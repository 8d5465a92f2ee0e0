/*
 * Checks a job's licensed-unit usage against socket, protected-VM and VM or workload limits,
 * moving each limit's state between NORMAL, VIOLATED and VIOLATED_DISABLED and raising or
 * dismissing alarms on each change. checkLimitedItemUsage first gathers the job's source hosts and
 * licensed VM identifiers through getJobObjectSourceInfo. It then runs the socket and protected-VM
 * checks, and evaluates the VM or workload limit only when their combined state is NORMAL. A
 * violation turns disabling once its recorded date is more than 30 days old, and any return within
 * the limit resets the state to NORMAL and dismisses the alarms. Spring injects the shared
 * collaborators, and subclasses supply the remaining interface methods.
 */
package com.company.product.services.licensing.core.integration;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo.UNIT_TYPE;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.events.JobLimitProtectedVmViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationSoftAlarm;
import com.company.product.services.licensing.events.JobLimitVmProtectedViolationSoftAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus.LIMIT_STATE;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class contains methods shared by licensing integrations.
 */
public abstract class AbstractSharedLicensingIntegration implements LicensingIntegration {
    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobDao jobDao;

    /**
     * The qualifier selects the licensing-specific Alerter bean; every alarm, dismissal and reset
     * message in this class goes through it.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    protected Alerter alerter;

    /**
     * Any Throwable from the steps below, including a NullPointerException from switching on a
     * null state, is wrapped in LicensingIntegrationException.
     */
    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(final CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        try {
            final Job job = request.getJob();
            // Stays as the request's VM state, with no alarm activity, unless the combined socket
            // state below is NORMAL.
            LIMIT_STATE vmState = request.getVmState();

            final JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            final Collection<JobHostInfo> jobHostSources = jobSources.getSourceHosts();
            final List<LicensedUnitIdentifier> jobVmSources = jobSources.getSourceItems();

            // check socket usage
            final LIMIT_STATE socketState = determineSocketLimitViolationState(request, jobHostSources);
            // A copy is used so the response still reports the socket check's own result; only the
            // gate for the VM check uses the combined value.
            LIMIT_STATE derivedSocketState = socketState;

            // check protected VMs
            final LIMIT_STATE protectedVmState = determineProtectedVmLimitViolationState(request, jobVmSources);

            // Takes whichever of the socket and protected-VM states has the higher enum ordinal; a
            // null protected state, possible when no protected limit is set, leaves the socket
            // state alone.
            if (derivedSocketState != null && protectedVmState != null && derivedSocketState.ordinal() < protectedVmState.ordinal()) {
                derivedSocketState = protectedVmState;
            }

            // check assigned VM licenses for hypervisor licensing OR assigned workload licenses for workload licensing
            if (derivedSocketState == LIMIT_STATE.NORMAL) {
                // Workload licensing checks against the workload limit; otherwise the VM limit
                // applies, and only in VM limit mode with a non-null limit.
                if(request.isWorkloadLicense()) {
                    vmState = determineWorkloadLimitViolationState(request, jobVmSources);
                } else {
                    final Integer maxCount = request.getVmLimit();

                    // A missing limit, or not being in VM limit mode, counts as within limits, so
                    // the service is not asked.
                    final boolean isJobLimits = !request.isVmLimitMode()
                            || maxCount == null
                            || licensedUnitsManagementService.isJobInVmLimits(maxCount, request.getJob(), jobVmSources);

                    vmState = determineVmLimitViolationState(request, UNIT_TYPE.VM, maxCount, isJobLimits);
                }
            }

            return new CheckLimitedItemUsageResponse(
                    jobHostSources,
                    jobVmSources,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    socketState,
                    vmState,
                    protectedVmState
            );


        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }
    }

    /**
     * Determine the status of socket usage.
     *
     * @param request        payload.
     * @param jobHostSources Collection<JobHostInfo>.
     * @return LIMIT_STATE object state.
     */
    protected LIMIT_STATE determineSocketLimitViolationState(CheckLimitedItemUsageRequest request, Collection<JobHostInfo> jobHostSources) {
        // The switch below turns a NORMAL state into VIOLATED with a soft alarm, and a VIOLATED
        // state older than 30 days into VIOLATED_DISABLED with a hard alarm. A VIOLATED or
        // VIOLATED_DISABLED state that is back within the limit resets to NORMAL.
        final Job job = request.getJob();
        final Integer globalSocketLimit = request.getGlobalSocketLimit();
        LIMIT_STATE socketState = request.getSocketState();

        final Integer tenantSocketLimit = request.getSocketLimit();

        // Sockets are enforced only outside VM limit mode and when a tenant or global limit is
        // set; otherwise the limit counts as not reached, so a violated state resets.
        final boolean enforceSocketDiscipline = !request.isVmLimitMode() && (tenantSocketLimit != null || globalSocketLimit != null);
        // Short-circuits so the management service is asked only when enforcement applies.
        final boolean isSocketInLimit = enforceSocketDiscipline &&
                licensedUnitsManagementService.isJobInSocketLimits(tenantSocketLimit, globalSocketLimit, job, LicensingUtils.wrapHostList(jobHostSources));

        final boolean socketLimitReached = enforceSocketDiscipline && !isSocketInLimit;

        boolean resetSocketState = false;

        switch (socketState) {
            case NORMAL:
                if (socketLimitReached) {
                    socketState = LIMIT_STATE.VIOLATED;
                    // The soft alarm names a deadline 30 days from now, the same grace period the
                    // VIOLATED case checks against the stored violation date.
                    alerter.alarmError(SOURCE.LICENSING, new JobLimitViolationSoftAlarm(job, 
                            request.getNow().plusDays(30), UNIT_TYPE.SOCKET, brandingResolver.getProductSalesEmail()));
                }
                break;
            case VIOLATED:
                if (socketLimitReached) {
                    // For example, a violation recorded 31 days ago passes this test and disables
                    // the job, while one 29 days old stays VIOLATED with no new alarm.
                    if (request.getSocketViolationDate().plusDays(30).isBeforeNow()) {
                        socketState = LIMIT_STATE.VIOLATED_DISABLED;
                        alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class);
                        alerter.alarmError(SOURCE.LICENSING, new JobLimitViolationHardAlarm(
                                UNIT_TYPE.SOCKET, job, brandingResolver.getProductSalesEmail()));
                    }
                } else {
                    resetSocketState = true;
                }
                break;
            // A disabled state stays disabled for as long as the limit is still exceeded; there is
            // no path back to VIOLATED.
            case VIOLATED_DISABLED:
                if (!socketLimitReached) {
                    resetSocketState = true;
                }
        }
        // Alarms are dismissed by class and job, so this also clears soft and hard alarms raised
        // by the VM or workload check for the same job.
        if (resetSocketState) {
            alerter.l7info("services.licensing.job.socket.reset", new Object[] { job.getName() });
            socketState = LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class, JobLimitViolationHardAlarm.class);
        }
        return socketState;
    }

    /**
     * Determine the status of workload usage for License.
     *
     * @param checkLimitedItemUsageRequest payload.
     * @return LIMIT_STATE object state.
     */
    protected LIMIT_STATE determineWorkloadLimitViolationState(final CheckLimitedItemUsageRequest checkLimitedItemUsageRequest) {
        // Same as the three-argument form with no workloads and no physical workstations in use.
        return determineWorkloadLimitViolationState(checkLimitedItemUsageRequest, Collections.emptyList());
    }

    protected LIMIT_STATE determineWorkloadLimitViolationState(final CheckLimitedItemUsageRequest checkLimitedItemUsageRequest, final List<LicensedUnitIdentifier> currentlyUsedWorkloads) {
        return determineWorkloadLimitViolationState(checkLimitedItemUsageRequest, currentlyUsedWorkloads, Collections.emptyList());
    }

    protected LIMIT_STATE determineWorkloadLimitViolationState(final CheckLimitedItemUsageRequest checkLimitedItemUsageRequest, final List<LicensedUnitIdentifier> currentlyUsedWorkloads, final Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations) {
        final Integer maxCount = checkLimitedItemUsageRequest.getWorkloadsLimit();
        // A null limit counts as within limits; the shared method then also treats the null limit
        // as unenforced.
        final boolean isJobLimits = maxCount == null || licensedUnitsManagementService.isJobInWorkloadLimits(maxCount, checkLimitedItemUsageRequest.getJob(), currentlyUsedWorkloads, currentlyUsedPhysicalWorkstations);

        return determineVmLimitViolationState(checkLimitedItemUsageRequest, UNIT_TYPE.WORKLOAD, maxCount, isJobLimits);
    }

    /**
     * Determine the status of protected VMs usage for License.
     *
     * @param request    payload.
     * @param jobSources List<LicensedUnitIdentifier>.
     * @return LIMIT_STATE object state.
     */
    protected LIMIT_STATE determineProtectedVmLimitViolationState(CheckLimitedItemUsageRequest request, List<LicensedUnitIdentifier> jobSources) {
        // check protected VMs
        final Integer protectedVmLimit = request.getProtectedVmLimit();
        final Job job = request.getJob();
        // Only looked at inside the branch below when a positive limit is set; a null state there
        // makes the switch throw.
        LIMIT_STATE protectedVmState = request.getProtectedVmState();
        boolean resetProtectedVmState = false;

        // Unlike the VM check, a protected limit of zero or less is not enforced, and any
        // non-NORMAL state is then reset.
        if (protectedVmLimit != null && protectedVmLimit > 0) {
            // Uses the same VM-limit query as the plain VM check, but with the protected-VM limit.
            final boolean vmLimitReached = !licensedUnitsManagementService.isJobInVmLimits(protectedVmLimit, job, jobSources);

            switch (protectedVmState) {
                case NORMAL:
                    if (vmLimitReached) {
                        protectedVmState = LIMIT_STATE.VIOLATED;
                        alerter.alarmError(SOURCE.LICENSING, new JobLimitVmProtectedViolationSoftAlarm(job, request.getNow().plusDays(30)));
                    }
                    break;
                case VIOLATED:
                    if (vmLimitReached) {
                        // The 30-day grace is measured from the protected-VM violation date,
                        // separate from the socket and VM dates.
                        if (request.getProtectedVmViolationDate().plusDays(30).isBeforeNow()) {
                            protectedVmState = LIMIT_STATE.VIOLATED_DISABLED;
                            alerter.dismissAlarmsWithName(job, JobLimitVmProtectedViolationSoftAlarm.class);
                            alerter.alarmError(SOURCE.LICENSING, new JobLimitProtectedVmViolationHardAlarm(job));
                        }
                    } else {
                        resetProtectedVmState = true;
                    }
                    break;
                case VIOLATED_DISABLED:
                    if (!vmLimitReached) {
                        resetProtectedVmState = true;
                    }
                    break;
            }
        } else if (protectedVmState != null && !LIMIT_STATE.NORMAL.equals(protectedVmState)) {
            resetProtectedVmState = true;
        }

        // Only the protected-VM soft and hard alarm classes are dismissed here, so socket and VM
        // alarms are left untouched.
        if (resetProtectedVmState) {
            alerter.l7info("services.licensing.job.protected.vm.reset", new Object[] { job.getName() });
            protectedVmState = LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitVmProtectedViolationSoftAlarm.class, JobLimitProtectedVmViolationHardAlarm.class);
        }

        return protectedVmState;
    }

    /**
     * Method that determines the VM limit violation for hypervisor licensing OR the workload account limit violation for workload licensing.
     */
    protected LIMIT_STATE determineVmLimitViolationState(CheckLimitedItemUsageRequest request, UNIT_TYPE unitType, @N Integer maxCount, boolean isJobInLimits) {
        // Shared by the VM and workload checks; unitType only labels the alarms, and the caller
        // works out whether the job fits its limit.
        final Job job = request.getJob();
        LIMIT_STATE vmState = request.getVmState();

        // A limit of zero is enforced, so with maxCount 0 and isJobInLimits false the limit counts
        // as reached. A negative or null limit is never enforced, which resets any violated state.
        final boolean enforceVmDiscipline = maxCount != null && maxCount >= 0;
        final boolean isVmInLimit = enforceVmDiscipline && isJobInLimits;

        final boolean vmLimitReached = enforceVmDiscipline && !isVmInLimit;
        boolean resetVmState = false;

        switch (vmState) {
            case NORMAL:
                if (vmLimitReached) {
                    vmState = LIMIT_STATE.VIOLATED;
                    alerter.alarmError(SOURCE.LICENSING, new JobLimitViolationSoftAlarm(job, request.getNow().plusDays(30), unitType, brandingResolver.getProductSalesEmail()));
                }
                break;
            case VIOLATED:
                if (vmLimitReached) {
                    // The grace period uses the request's VM violation date for both the VM and
                    // workload unit types.
                    if (request.getVmViolationDate().plusDays(30).isBeforeNow()) {
                        vmState = LIMIT_STATE.VIOLATED_DISABLED;
                        alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class);
                        alerter.alarmError(SOURCE.LICENSING, new JobLimitViolationHardAlarm(unitType, job, brandingResolver.getProductSalesEmail()));
                    }
                } else {
                    resetVmState = true;
                }
                break;
            case VIOLATED_DISABLED:
                if (!vmLimitReached) {
                    resetVmState = true;
                }
        }
        // Dismissal is by class and job, so a VM reset also clears socket soft and hard alarms for
        // the job.
        if (resetVmState) {
            alerter.l7info("services.licensing.job.vm.reset", new Object[] { job.getName() });
            vmState = LIMIT_STATE.NORMAL;
            alerter.dismissAlarmsWithName(job, JobLimitViolationSoftAlarm.class, JobLimitViolationHardAlarm.class);
        }
        return vmState;
    }


    /**
     * Finds the job's source objects and keeps only those that resolve to virtual machines. It
     * collects each distinct host with its socket count, plus each VM's licensed-unit identifiers
     * merged by identifier string. The third list of the response is always empty here.
     */
    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        // Keyed by host id, so a host holding several of the job's VMs is reported once, with the
        // data from the first VM seen.
        final Map<Long, JobHostInfo> idToHostInfo = new HashMap<>();
        final Map<String, LicensedUnitIdentifier> vmMap = new HashMap<>();

        // All DAO and inventory lookups run inside the resolver's read callback, which fills the
        // two maps captured from the enclosing method.
        gr.read(() -> {
            final List<String> sourceVidList = jobDao.getSourceObjectVidsFromJobObjects(outerJob);

            for (final String sourceVid : sourceVidList) {
                // Sources that are not VMs are skipped, so they add neither hosts nor licensed
                // units.
                final boolean isVm = InventoryTypeService.isVm(sourceVid);
                if (!isVm) {
                    continue;
                }

                final VirtualMachine sourceVm = (VirtualMachine)InventoryUtils.get(gr, sourceVid);
                // A VM that no longer resolves is skipped rather than failing the whole lookup.
                if (sourceVm == null) {
                    continue;
                }

                final VirtualHost host = sourceVm.getHost();

                if (host != null && !idToHostInfo.containsKey(host.getId())) {
                    idToHostInfo.put(host.getId(), new JobHostInfo(host.getLicensedUnitIdentifier(), host.getSocketCount(), host.getUpdated()));
                }

                if (CollectionUtils.isNotNullAndNotEmpty(sourceVm.getLicensedUnitIdentifiers())) {
                    addToMap(vmMap, sourceVm.getLicensedUnitIdentifiers());
                }
            }
        });

        return new JobObjectSourceInfoResponse(new ArrayList<>(vmMap.values()), idToHostInfo.values(), Collections.emptyList());
    }

    /**
     * Registers the job's current hosts and licensed VM identifiers with the units management
     * service, using the same source lookup as the limit check.
     */
    @Override
    public void addJobState(Job job) throws Exception {
        final JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);

        final Collection<JobHostInfo> jobHostSources = jobSources.getSourceHosts();
        final List<LicensedUnitIdentifier> jobVmSources = jobSources.getSourceItems();

        // The hosts are converted to UsedHostInfo, just as the socket check does before asking
        // about socket limits.
        final Collection<UsedHostInfo> usedHosts = LicensingUtils.wrapHostList(jobHostSources);
        final AddJobStateRequest addJobStateRequest = new AddJobStateRequest(job.getId(), usedHosts, jobVmSources, job.getHvType(), job.getType());

        licensedUnitsManagementService.addJobState(addJobStateRequest);
    }

    /**
     * The first identifier seen for a key is stored and kept. A later identifier with the same key
     * adds its protected vids to that stored instance, so the object taken from the first VM is
     * changed in place.
     */
    protected void addToMap(Map<String, LicensedUnitIdentifier> licensedUnitIdentifierMap, Set<LicensedUnitIdentifier> licensedUnitIdentifiers) {
        for (LicensedUnitIdentifier lui : licensedUnitIdentifiers) {
            if (licensedUnitIdentifierMap.containsKey(lui.getIdentifier())) {
                licensedUnitIdentifierMap.get(lui.getIdentifier()).addProtectedVids(lui.getProtectedVids());
            } else {
                licensedUnitIdentifierMap.put(lui.getIdentifier(), lui);
            }
        }
    }

    /**
     * Builds a comma-separated description from the names of the identifier's protected items. An
     * item from a DiscoveryItemAware source is prefixed with its discovery item name, so a VM
     * named vm1 under item hostA gives "hostA > vm1".
     */
    @Override
    public void updateDescription(LicensedUnitIdentifier licensedUnitIdentifier) {
        final List<String> protectedVidDescriptions = new ArrayList<>();

        try {
            gr.read(() -> {
                for (String vid : licensedUnitIdentifier.getProtectedVids()) {
                    Identifiable sourceItem = InventoryUtils.getExisting(gr, vid);

                    String protectedVidDescription = sourceItem.getName();

                    if (sourceItem instanceof DiscoveryItemAware) {
                        String discoveryItemName = ((DiscoveryItemAware) sourceItem).getDiscoveryItem().getName();
                        protectedVidDescription = discoveryItemName + " > " + protectedVidDescription;
                    }

                    protectedVidDescriptions.add(protectedVidDescription);
                }

                // An identifier with no protected vids keeps its existing description.
                if (!protectedVidDescriptions.isEmpty()) {
                    licensedUnitIdentifier.setDescription(StringUtils.join(protectedVidDescriptions, ", "));
                }
            });
        } catch (Exception e) {
            // Failures are only logged; the description is set after the loop, so a lookup error
            // leaves it unchanged and nothing reaches the caller.
            alerter.error(e);
        }
    }

}
