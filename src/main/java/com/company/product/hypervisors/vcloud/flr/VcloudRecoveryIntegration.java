/*
 * Finds the VM that a savepoint was taken from. It parses the savepoint metadata into VmMetadata,
 * looks up VMs by the stored instance UUID and narrows duplicates by the savepoint name. It logs
 * the outcome and returns the single match, or null when no unique match exists. Any failure
 * reaches the caller as an ItemRecoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.flr;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VcloudRecoveryIntegration implements HypervisorRecoveryIntegration {

  @Autowired
  private VirtualMachineService virtualMachineService;

  /**
   * One logger serves both the parse errors and the detection messages below.
   */
  @Autowired
  @Qualifier("AlerterFlr")
  private Alerter alerter;

  @Override
  public VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException {
    try {
      com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm = null;

      VmMetadata vmMetadata = null;
      try {
        // Parses the savepoint's metadata JSON with the shared Gson instance.
        vmMetadata = SerializationUtils.getSharedGsonInstance().fromJson(savepoint.getMetadata(), VmMetadata.class);
      } catch (Throwable t) {
        // A parse failure is only logged and vmMetadata stays null, so the lookup is skipped and
        // the method returns null instead of throwing.
        alerter.error(t); //do not fail on serialization error
      }

      String vmUuid = null;
      if (vmMetadata != null && vmMetadata.getVmUuid() != null)   {
        vmUuid = vmMetadata.getVmUuid();

        List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine> vmList = virtualMachineService.getByInstanceUuid(vmMetadata.getVmUuid());

        // When several VMs share the UUID, only those whose name equals the savepoint name,
        // ignoring case, are kept. For example, if three VMs match and one has that name, it is
        // chosen; if two have it, the duplicates are logged and vm stays null. A null savepoint
        // name leaves vm null with no duplicate log.
        if (vmList.size() > 1) {
          String vmNameFromSp = savepoint.getName();
          if (vmNameFromSp != null) {
            vmList = vmList.stream().filter(vm2 -> vmNameFromSp.equalsIgnoreCase(vm2.getName())).collect(Collectors.toList());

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
      // Logs even when nothing was found, passing null for the vid, name, power state and
      // condition.
      alerter.l7info("services.rts.detect.vm", savepoint.getId(), vmUuid, vm == null ? null : InventoryTypeService.toVid(vm), vm == null ? null : vm.getName(), vm == null ? null : vm.getPowerState(), vm == null ? null : vm.getCondition());

      return vm;
    } catch (Throwable t) {
      // Also catches lookup and logging failures, so the caller sees only the wrapped exception.
      throw new ItemRecoveryServiceException(t);
    }
  }


}
