package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;

/**
 * An event for a master tenant being enabled, carrying the reason of the state change.
 */
@EventObject(
  uuid = "8A8380814ED4ECA3014ED4ECA3DD0000",
  id = "master.tenant.enabled",
  isTransient = true,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
      PlatformEventConstants.SEVERITY.ERROR })
public class MasterTenantEnabledEvent extends AbstractEvent {

  // Stored as given with no null check, so getReason may return null. This event carries no tenant
  // id because it does not implement ParameterAware.
  private MultitenancyConstants.STATE_CHANGE_REASON reason;

  /**
   * Instantiates a new master tenant enabled event.
   *
   * @param reason the reason
   */
  public MasterTenantEnabledEvent(MultitenancyConstants.STATE_CHANGE_REASON reason) {
    this.reason = reason;
  }

  /**
   * Gets the reason.
   *
   * @return the reason
   */
  public MultitenancyConstants.STATE_CHANGE_REASON getReason() {
    return reason;
  }
}
