/*
 * Checked exception that keeps the already existing discovery item passed to its constructor,
 * readable through getExistingDi; it sets no message or cause, so getMessage returns null.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

public class DuplicatePhysicalMachineException extends Exception {

  private PhysicalDiscoveryItem existingDi;

  public DuplicatePhysicalMachineException(PhysicalDiscoveryItem existingDi) {
    this.existingDi = existingDi;
  }

  public PhysicalDiscoveryItem getExistingDi() {
    return existingDi;
  }
}
