package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An event for a completed tenant initialization
 */
@EventObject(
  uuid = "A53F70370ECF427E928537030B3AEA89",
  id = "tenant.init.completed",
  isTransient = true,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
      PlatformEventConstants.SEVERITY.ERROR })
public class TenantInitializationCompletedEvent extends AbstractEvent {
}
