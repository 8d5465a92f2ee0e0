package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An event that only has a title and description, to notify 
 * the user that the tenant cap was reached
 */
@EventObject(
    uuid = "8A9E9EF6428038470142809C873E0006",
    id = "mt4",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TenantCountLimitReachedAlarm extends AbstractEvent {

  /**
   * Instantiates a new tenant count limit reached alarm.
   *
   * @param name the name
   * @param limit the limit
   */
  public TenantCountLimitReachedAlarm(String name, int limit) {
    // Carries no tenant id because the class is not ParameterAware. Only the description receives
    // limit; the title gets just the name.
    setL7Title("notification.mt4.title", name);
    setL7Description("notification.mt4.text", name, limit);
  }
}
