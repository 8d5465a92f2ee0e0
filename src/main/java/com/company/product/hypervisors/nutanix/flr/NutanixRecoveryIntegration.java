/*
 * Resolves the source VM for a savepoint. It looks up VMs by the savepoint's hardware UUID and,
 * when several match, narrows them by a case-insensitive name match. A VM is returned only when
 * exactly one candidate remains; otherwise the result is null. Each completed lookup is reported
 * through the FLR alerter, and any throwable is wrapped in ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.flr;

import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class NutanixRecoveryIntegration implements HypervisorRecoveryIntegration {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Example: the UUID matches three VMs and two of them carry the savepoint's name, so the
     * result is null and a duplicates alert reports a count of 2.
     */
    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
        try {
            VirtualMachine vm = null;
            String uuid = savepoint.getHwUuid();
            if (uuid != null) {
                List<? extends VirtualMachine> vmList = virtualMachineService.getByUuid(uuid);
                if (vmList.size() > 1) {
                    // multiple vms was found, filter the vms by name
                    String vmNameFromSp = savepoint.getName();
                    // A null savepoint name leaves vm null even when several VMs share the UUID,
                    // and no duplicates alert is raised.
                    if (vmNameFromSp != null) {
                        // If no candidate's name matches, the list becomes empty and neither
                        // branch below fires, so the result is null without a duplicates alert.
                        vmList = vmList.stream().filter(candidate -> vmNameFromSp.equalsIgnoreCase(candidate.getName())).collect(Collectors.toList());
                        if (vmList.size() == 1) {
                            // known vm was found
                            vm = vmList.get(0);
                        } else if (vmList.size() > 1) {
                            // multiple vms also after filtering by name was found
                            alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
                        }
                    }
                } else if (vmList.size() == 1) {
                    // known vm was found
                    vm = vmList.get(0);
                }
            }
            // Logged on every path that completes, including a null result, with null placeholders
            // for the VM fields.
            alerter.l7info(
                    "services.rts.detect.vm",
                    savepoint.getId(),
                    uuid,
                    vm == null ? null : InventoryTypeService.toVid(vm),
                    vm == null ? null : vm.getName(),
                    vm == null ? null : vm.getPowerState(),
                    vm == null ? null : vm.getCondition());
            return vm;
        } catch (Throwable t) {
            // Failures inside the lookup, the filtering or the alert call all surface as
            // ItemRecoveryServiceException.
            throw new ItemRecoveryServiceException(t);
        }
    }
}
