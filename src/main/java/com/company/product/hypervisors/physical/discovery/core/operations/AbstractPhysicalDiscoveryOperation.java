/*
 * Base for physical discovery operations: it injects the discovery item and physical machine
 * services into subclasses and gives them a helper that copies a discovery item's name onto its
 * physical machine.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPhysicalDiscoveryOperation extends AbstractDiscoveryOperation {
  @Autowired
  protected PhysicalDiscoveryItemService physicalDiscoveryItemService;
  @Autowired
  protected PhysicalMachineService physicalMachineService;

  /**
   * Saves only when a machine exists for the item and its name differs, so unchanged names cost no
   * write; the machine's current name must be non-null for the comparison.
   */
  protected void updatePhysicalMachineName(PhysicalDiscoveryItem di) {
    PhysicalMachine pm = physicalMachineService.getByDi(di);
    if (pm != null && !pm.getName().equals(di.getName())) {
      pm.setName(di.getName());
      gr.save(pm);
    }
  }
}
