/*
 * Records the resources a job uses by sorting its licensed-unit identifiers by type string and
 * sending each group to the usage service. PM_SERVER and PM_WORKSTATION identifiers go to their
 * own physical usage. Any other type counts as miscellaneous, and the QEMU_KVM_SERVER and
 * QEMU_KVM_WORKSTATION types are also added to the misc server or misc workstation usage.
 */
package com.company.product.hypervisors.physical.licensing;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.integration.AbstractResourceUsageInfoManagementIntegration;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class PhysicalResourceUsageInfoManagementIntegration extends AbstractResourceUsageInfoManagementIntegration {

    @Override
    public void addJobResourceUsage(AddJobStateRequest request) {
        Collection<LicensedUnitIdentifier> usedItems = request.getUsedItems();
        Collection<LicensedUnitIdentifier> usedServers = new ArrayList<>();
        Collection<LicensedUnitIdentifier> usedWorkstations = new ArrayList<>();
        Collection<LicensedUnitIdentifier> usedMiscellaneous = new ArrayList<>();
        Collection<LicensedUnitIdentifier> usedMiscServer = new ArrayList<>();
        Collection<LicensedUnitIdentifier> usedMiscWorkstation = new ArrayList<>();
        // An item can land in two groups: a QEMU KVM item is added to miscellaneous and also to
        // its misc server or workstation group. Unknown types go to miscellaneous only.
        for (LicensedUnitIdentifier usedItem : usedItems) {
            if (usedItem.getType().equals(PhysicalConstants.PM_TYPE.PM_SERVER.name())) {
                usedServers.add(usedItem);
            } else if (PhysicalConstants.PM_TYPE.PM_WORKSTATION.name().equals(usedItem.getType())) {
                usedWorkstations.add(usedItem);
            } else {
                usedMiscellaneous.add(usedItem);
                switch (usedItem.getType()) {
                    case "QEMU_KVM_SERVER":
                        usedMiscServer.add(usedItem);
                        break;
                    case "QEMU_KVM_WORKSTATION":
                        usedMiscWorkstation.add(usedItem);
                        break;
                    default:
                        break;
                }
            }
        }
        // All five usage calls run on every request, even when a group is empty, in the order
        // server, workstation, miscellaneous, misc server, misc workstation.
        licensedUnitsManagementService.addPhysicalServerUsage(request.getJobId(), usedServers);

        licensedUnitsManagementService.addPhysicalWorkstationUsage(request.getJobId(), usedWorkstations);

        licensedUnitsManagementService.addMiscellaneousUsage(request.getJobId(), usedMiscellaneous);

        licensedUnitsManagementService.addMiscServerUsage(request.getJobId(), usedMiscServer);

        licensedUnitsManagementService.addMiscWorkstationUsage(request.getJobId(), usedMiscWorkstation);
    }
}
