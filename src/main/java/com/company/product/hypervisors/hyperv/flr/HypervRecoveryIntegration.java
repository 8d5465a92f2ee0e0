/*
 * Finds the Hyper-V virtual machine a savepoint was taken from, for item-level recovery. The match
 * starts from the savepoint's hardware UUID, looked up as a BIOS UUID, and narrows by name when
 * that lookup is ambiguous. Each outcome is logged through the recovery alerter, and any failure
 * surfaces as ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.flr;

import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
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
public class HypervRecoveryIntegration implements HypervisorRecoveryIntegration {

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	@Qualifier("AlerterFlr")
	private Alerter alerter;

	@Override
	public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
		try {
			com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm = null;

			String uuid = savepoint.getHwUuid();
			if (uuid != null) {
				List<com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine> vmList = virtualMachineService.getByBiosUuid(uuid);

				// Several VMs can share a BIOS UUID, so a case-insensitive name match picks one.
				// Example: three hits, two of them named db01 and DB01, for a savepoint named db01
				// leave two after filtering, so a duplicates alert with count 2 is logged and null
				// is returned. With a null savepoint name no filtering happens and the result
				// stays null.
				if (vmList.size() > 1) {
					String vmNameFromSp = savepoint.getName();
					if (vmNameFromSp != null) {
						vmList = vmList.stream().filter(candidate -> vmNameFromSp.equalsIgnoreCase(candidate.getName())).collect(Collectors.toList());
						if (vmList.size() == 1) {
							vm = vmList.get(0);
						} else if (vmList.size() > 1) {
							alerter.l7info("services.rts.detect.vm.duplicates", savepoint.getId(), vmList.size());
						}
					}
				} else if (vmList.size() == 1) {
					vm = vmList.get(0);
				}
			}

			alerter.l7info("services.rts.detect.vm",
				savepoint.getId(),
				uuid,
				vm == null ? null : InventoryTypeService.toVid(vm),
				vm == null ? null : vm.getName(),
				vm == null ? null : vm.getPowerState(),
				vm == null ? null : vm.getCondition());

			return vm;
		} catch (Throwable t) {
			throw new ItemRecoveryServiceException(t);
		}
	}

}
