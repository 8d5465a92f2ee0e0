/*
 * Checked exception that carries the discovery item it concerns, readable through getExistingDi;
 * it sets no message or cause, so handlers get their details from that item.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.exception;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

public class DuplicateOracleRmanException extends Exception {

  private OracleRmanDiscoveryItem existingDi;

public DuplicateOracleRmanException(OracleRmanDiscoveryItem existingDi) {
    super();
    this.existingDi = existingDi;
  }

public OracleRmanDiscoveryItem getExistingDi() {
    return existingDi;
  }
}
