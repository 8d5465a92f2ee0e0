/*
 * Connects physical-machine jobs to licensing: it lists the licensed units that a job's sources
 * use, checks them against limits, and records job usage. checkLimitedItemUsage gathers server and
 * workstation sources separately from the machines' stored identifiers and chooses a workload or a
 * per-unit limit check. getJobObjectSourceInfo builds one identifier per physical machine instead,
 * with a QEMU_KVM_* or PM_* type string. addJobState passes these to the usage manager, where
 * PhysicalResourceUsageInfoManagementIntegration sorts them by that same type string. Machines
 * with a QEMU KVM CPU are handled apart while the licensing service reports a free usage period.
 */
package com.company.product.hypervisors.physical.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhysicalLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Autowired
    private LicensingService licensingService;

    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException {
        try {
            // The server and workstation lists are built separately and skip QEMU KVM machines
            // during a free usage period. Only these two lists go into the response; every other
            // list is empty.
            Job job = request.getJob();

            // get data about sources of the job
            JobObjectSourceInfoResponse serverSources = getPhysicalServerJobObjectSourceInfo(job);
            JobObjectSourceInfoResponse workstationSources = getPhysicalWorkstationJobObjectSourceInfo(job);
            List<LicensedUnitIdentifier> serverSourceItems = serverSources.getSourceItems();
            List<LicensedUnitIdentifier> workstationSourceItems = workstationSources.getSourceItems();

            LicensingJobStatus.LIMIT_STATE state;
            // Workload licenses use the inherited workload check; otherwise the separate server
            // and workstation limits are checked.
            if (request.isWorkloadLicense()) {
                state = determineWorkloadLimitViolationState(request, serverSourceItems, workstationSourceItems);
            } else {
                state = determineLimitViolationState(request, serverSourceItems, workstationSourceItems);
            }
            return new CheckLimitedItemUsageResponse(Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), serverSourceItems, workstationSourceItems, Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), request.getSocketState(), state);
        } catch (Throwable t) {
            // Every failure, including one while reading the job's sources, is wrapped in
            // LicensingIntegrationException.
            throw new LicensingIntegrationException(t);
        }
    }

    private LicensingJobStatus.LIMIT_STATE determineLimitViolationState(CheckLimitedItemUsageRequest request,
                                                                        List<LicensedUnitIdentifier> serverSources,
                                                                        List<LicensedUnitIdentifier> workstationSources) {
        Integer serverLimit = request.getPhysicalServerLimit();
        Integer workstationLimit = request.getPhysicalWorkstationLimit();

        // A null limit counts as no limit for that unit kind, so the check passes without asking
        // the usage service.
        boolean isJobServerLimits = (serverLimit == null) || licensedUnitsManagementService.isJobInPhysicalServerLimits(serverLimit, request.getJob(), serverSources);
        boolean isJobWorkstationLimits = (workstationLimit == null) || licensedUnitsManagementService.isJobInPhysicalWorkstationLimits(workstationLimit, request.getJob(), workstationSources);

        // The job is within limits only when both the server check and the workstation check pass.
        boolean isJobLimits = isJobServerLimits && isJobWorkstationLimits;
        // The limit passed on depends on which check failed. If the server check passes, the
        // workstation limit goes on; if not, the server limit goes on. For example, with servers
        // over a limit of 5, 5 is passed, with isJobLimits false.
        Integer limit = isJobServerLimits ? workstationLimit : serverLimit;

        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.PHYSICAL_SERVERS, limit, isJobLimits);
    }

    @Override
    public void addJobState(Job job) throws Exception {
        // The recorded usage covers all physical sources, servers and workstations alike, with
        // type strings that the usage integration later sorts.
        JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
        List<LicensedUnitIdentifier> jobPhysicalServerSources = jobSources.getSourceItems();

        AddJobStateRequest request = new AddJobStateRequest(job.getId(), job.getHvType(), jobPhysicalServerSources);

        licensedUnitsManagementService.addJobState(request);
    }

    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        // Identifiers are collected into a HashSet, so ones that compare equal are kept once. The
        // order of the returned list is the set's iteration order, not the order of the job
        // objects.
        final Set<LicensedUnitIdentifier> licensedUnitIdentifiers = new HashSet<LicensedUnitIdentifier>();
        // collect data about licensed-unit identifiers
        gr.read(() -> {
            Job job = gr.reattach(outerJob);
            for (JobObject jo : job.getObjects()) {
                PhysicalMachine pm = InventoryUtils.get(gr, jo.getSourceVid());

                // Job objects whose source vid no longer resolves to a physical machine are
                // skipped silently.
                if (pm == null) {
                    continue;
                }
                String licensedUnitType;
                // During a free usage period, a machine with a QEMU KVM CPU is typed
                // QEMU_KVM_SERVER or QEMU_KVM_WORKSTATION, so it is later counted as miscellaneous
                // usage rather than physical server or workstation usage.
                if (pm.hasQemuKvmCpu() && licensingService.hasFreeUsagePeriod()) {
                    licensedUnitType = pm.isPhysicalServer() ? "QEMU_KVM_SERVER" : "QEMU_KVM_WORKSTATION";
                } else {
                    licensedUnitType = pm.isPhysicalServer() ? PhysicalConstants.PM_TYPE.PM_SERVER.name() : PhysicalConstants.PM_TYPE.PM_WORKSTATION.name();
                }
                licensedUnitIdentifiers.add(
                        new LicensedUnitIdentifier(CommonConstants.HvType.PHYSICAL,
                                licensedUnitType,
                                String.valueOf(pm.getBiosGuid()),
                                pm.getName(),
                                InventoryTypeService.toVid(pm)));
            }
        });

        return new JobObjectSourceInfoResponse(
                new ArrayList<>(licensedUnitIdentifiers),
                Collections.emptyList(),
                Collections.emptyList());
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY property;
        // Only the two hypervisor-specific property classes map to physical properties; any other
        // class throws.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_PHYSICAL;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        return AllocationInfo.UNIT_TYPE.PHYSICAL_SERVERS;
    }

    /**
     * Unlike getJobObjectSourceInfo, it reuses each server's stored licensed-unit identifiers and
     * adds them to a list, so duplicates across objects are kept. Machines without identifiers, or
     * with a QEMU KVM CPU during a free usage period, add nothing.
     */
    private JobObjectSourceInfoResponse getPhysicalServerJobObjectSourceInfo(Job outerJob) throws Exception {
        final List<LicensedUnitIdentifier> licensedUnitIdentifiers = new ArrayList<LicensedUnitIdentifier>();
        // collect data about licensed-unit identifiers
        gr.read(() -> {
            Job job = gr.reattach(outerJob);
            for (JobObject jo : job.getObjects()) {
                String sourceVid = jo.getSourceVid();
                PhysicalMachine physicalMachine = InventoryUtils.get(gr, sourceVid);
                if ((physicalMachine != null) && physicalMachine.isPhysicalServer()
                        && !(physicalMachine.hasQemuKvmCpu() && licensingService.hasFreeUsagePeriod())
                        && CollectionUtils.isNotNullAndNotEmpty(physicalMachine.getLicensedUnitIdentifiers())) {
                    licensedUnitIdentifiers.addAll(physicalMachine.getLicensedUnitIdentifiers());
                }
            }
        });

        return new JobObjectSourceInfoResponse(
                licensedUnitIdentifiers,
                Collections.emptyList(),
                Collections.emptyList());
    }

    /**
     * Works like the server variant but keeps only physical workstations, with the same exclusions
     * for missing identifiers and for QEMU KVM machines during a free usage period.
     */
    private JobObjectSourceInfoResponse getPhysicalWorkstationJobObjectSourceInfo(Job outerJob) throws Exception {
        final List<LicensedUnitIdentifier> licensedUnitIdentifiers = new ArrayList<LicensedUnitIdentifier>();
        // collect data about licensed-unit identifiers
        gr.read(() -> {
            Job job = gr.reattach(outerJob);
            for (JobObject jo : job.getObjects()) {
                String sourceVid = jo.getSourceVid();
                PhysicalMachine physicalMachine = InventoryUtils.get(gr, sourceVid);
                if ((physicalMachine != null) && physicalMachine.isPhysicalWorkstation()
                        && !(physicalMachine.hasQemuKvmCpu() && licensingService.hasFreeUsagePeriod())
                        && CollectionUtils.isNotNullAndNotEmpty(physicalMachine.getLicensedUnitIdentifiers())) {
                    licensedUnitIdentifiers.addAll(physicalMachine.getLicensedUnitIdentifiers());
                }
            }
        });

        return new JobObjectSourceInfoResponse(
                licensedUnitIdentifiers,
                Collections.emptyList(),
                Collections.emptyList());
    }

}
