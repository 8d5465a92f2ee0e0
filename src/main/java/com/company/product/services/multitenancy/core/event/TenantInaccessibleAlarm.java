/*
 * Builds a critical alarm stating that a tenant cannot be accessed, with the tenant name in the
 * title and the name plus the reason, passed through the inherited getReason, in the description.
 * The tenant id and tenant type UUID are returned as the left and right parameters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
  uuid = "8A9E9EF6428038470142805578F20004",
  id = "mt30",
  isTransient = false,
  isCritical = true,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
      PlatformEventConstants.SEVERITY.ERROR })
public class TenantInaccessibleAlarm extends AbstractEvent implements ParameterAware {

  // Holds the tenant id read in the constructor; getLParam returns it unchanged.
  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant inaccessible alarm.
   *
   * @param tenant the tenant
   * @param reason the reason
   */
  public TenantInaccessibleAlarm(Tenant tenant, String reason) {
    this.lParam = tenant.getId();
    setL7Title("notification.mt30.title", tenant.getName());
    // Only the description takes the reason; the title identifies the tenant alone.
    setL7Description("notification.mt30.text", tenant.getName(), getReason(reason));

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Long getLParam() {
    return lParam;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Long getRParam() {
    return rParam;
  }

}
