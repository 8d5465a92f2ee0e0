/*
 * Clears out a physical discovery item's contents. Each transporter host tied to the item is
 * deleted if its deployment is still pending, or else detached from the physical machine and kept.
 * The item's physical machine is then deleted if one exists. Any failure is wrapped in
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("PhysicalRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<PhysicalDiscoveryItem> {

  @Autowired
  private PhysicalMachineService physicalMachineService;

  @Autowired
  private PhysicalTransporterHostService physicalTransporterHostService;

  @Override
  protected void removeDiscoveryItemContents(PhysicalDiscoveryItem discoveryItem)
      throws HypervisorDiscoveryServiceException {

    try {
      PhysicalMachine pm = physicalMachineService.getByDi(discoveryItem);
      List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(discoveryItem);

      if(transporters.size() > 0) {
        for (TransporterHost transporterHost : transporters) {
          // A host whose deployment is still pending is removed outright and flushed.
          if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
            gr.removeAndFlush(new Identifiable[]{transporterHost});
          } else {
            // A deployed host is kept: its deployment info loses the machine link and is saved
            // before the host drops that deployment info.
            PhysicalDeploymentInfo deploymentInfo = transporterHost.getPhysicalDeploymentInfo();
            deploymentInfo.setPhysicalMachine(null);
            gr.save(deploymentInfo);

            // A host still referenced by Hyperv or Oracle RMAN deployment info is locked against
            // modification; one with neither becomes a GENERIC host.
            boolean hasHost = transporterHost.getHypervDeploymentInfo() != null;
            boolean hasOracleRman = transporterHost.getOracleRmanDeploymentInfo() != null;
            boolean hasReferencedItems = hasHost || hasOracleRman;

            transporterHost.setPhysicalDeploymentInfo(null).setPreventModification(hasReferencedItems);
            if (!hasReferencedItems) {
              transporterHost.setType(TransporterHost.TYPE.GENERIC);
            }
            gr.save(transporterHost);
          }
        }
      }

      // Removed only after every host has been detached from it, and only when the item has a
      // machine.
      if (pm != null) {
        gr.remove(new Identifiable[]{pm});
      }

    } catch (Throwable t) {
      throw new HypervisorDiscoveryServiceException(t);
    }

  }

}
