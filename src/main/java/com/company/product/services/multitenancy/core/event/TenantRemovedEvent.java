/*
 * Records a tenant removal from a name string alone, with a fixed title key and a description that
 * names the tenant.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(
  uuid = "8A9E9EF43ED6B9D0013ED74AA44B0004",
  id = "tenant.removed",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
      PlatformEventConstants.SEVERITY.ERROR })
public class TenantRemovedEvent extends AbstractEvent {

  /**
   * Instantiates a new tenant removed event.
   *
   * @param name the name
   * @param wasDestroyed the was destroyed
   */
  public TenantRemovedEvent(String name, boolean wasDestroyed) {
    setL7Title("event.mt.removed.title");
    // wasDestroyed true inserts the Lang text for event.mt.removed.text.1, false the text for
    // event.mt.removed.text.3; the chosen text is the second description argument.
    setL7Description("event.mt.removed.text", name, wasDestroyed ? Lang.get("event.mt.removed.text.1") : Lang.get("event.mt.removed.text.3"));
  }
}
