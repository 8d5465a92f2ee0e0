/*
 * Finds the physical machine a savepoint was taken from, for file level recovery. The savepoint's
 * hardware UUID is matched against machines' BIOS UUIDs through PhysicalMachineService, and when
 * several machines share that UUID the savepoint name breaks the tie, ignoring case. The result,
 * found or not, is logged through the FLR alerter.
 */
package com.company.product.hypervisors.physical.flr;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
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

/**
 * Physical file level recovery integration
 */
@Component
public class PhysicalRecoveryIntegration implements HypervisorRecoveryIntegration {

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    @Override
    public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {

        try {
            VirtualMachine vm = null;
            String uuid = savepoint.getHwUuid();
            // Without a hardware UUID no lookup is made and null is returned.
            if (uuid != null) {
                List<PhysicalMachine> pmList = physicalMachineService.getByBiosUuid(uuid);
                // Duplicate BIOS UUIDs are narrowed by name: three matches with exactly one named
                // like the savepoint yield that machine, while zero or two name matches, or a
                // savepoint without a name, leave the result null.
                if (pmList.size() > 1) {
                    String vmNameFromSp = savepoint.getName();
                    if (vmNameFromSp != null) {
                        // check VM name
                        pmList = pmList.stream().
                                filter(candidate -> vmNameFromSp.equalsIgnoreCase(candidate.getName())).
                                collect(Collectors.toList());
                        if (pmList.size() == 1) {
                            vm = pmList.get(0);
                        }
                    }
                } else if (pmList.size() == 1) {
                    vm = pmList.get(0);
                }
            }
            // The lookup is logged even when nothing was found, with null vid and name in that
            // case.
            alerter.l7info("services.rts.detect.vm", savepoint.getId(), uuid, vm == null ? null : InventoryTypeService.toVid(vm), vm == null ? null : vm.getName());
            return vm;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

}
