/*
 * Builds an alarm for a failed tenant create or update, choosing the .1 keys when isNew is true
 * and the .2 keys otherwise. The name argument, not the tenant, fills the title and description,
 * so the alarm still carries a name when the tenant is null. The reason passes through the
 * inherited getReason before it reaches the description.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
    uuid = "8A9E9EF6428038470142807F06390005",
    id = "mt1",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TenantCreateUpdateFailedAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant create update failed alarm.
   *
   * @param tenant the tenant
   * @param name the name
   * @param reason the reason
   * @param isNew the is new
   */
  public TenantCreateUpdateFailedAlarm(@N Tenant tenant, String name, String reason, boolean isNew) {

    // The tenant may be null, as @N marks; then the left parameter stays null instead of throwing.
    lParam = tenant != null ? tenant.getId() : null;
    setL7Title(isNew ? "notification.mt1.title.1" : "notification.mt1.title.2", name);
    setL7Description(isNew ? "notification.mt1.text.1" : "notification.mt1.text.2", name, getReason(reason));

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
