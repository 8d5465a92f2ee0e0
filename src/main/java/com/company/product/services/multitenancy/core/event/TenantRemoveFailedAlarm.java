/*
 * Builds an alarm for a failed tenant removal whose title and description both name the tenant,
 * the description also carrying the reason after getReason. It does not implement ParameterAware
 * and keeps no tenant id.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
  uuid = "8A9E9EF43ED6B9D0013ED74963C50003",
  id = "mt40",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
      PlatformEventConstants.SEVERITY.ERROR })
public class TenantRemoveFailedAlarm extends AbstractEvent {

  /**
   * Instantiates a new tenant remove failed alarm.
   *
   * @param tenant the tenant, may be null
   * @param reason the reason
   */
  public TenantRemoveFailedAlarm(@N Tenant tenant, String reason) {
    // A null tenant, allowed by @N, is shown as the Lang text for common.na instead of a name; the
    // description uses the same fallback.
    setL7Title("notification.mt40.title", tenant == null ? Lang.get("common.na") : tenant.getName());
    setL7Description("notification.mt40.text", tenant == null ? Lang.get("common.na") : tenant.getName(), getReason(reason));
  }

}
