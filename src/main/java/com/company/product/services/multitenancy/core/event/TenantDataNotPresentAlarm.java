/*
 * Builds a critical alarm stating that a tenant's data is not present, filling both the title and
 * the description keys with the tenant name only. The tenant id is the left parameter and the
 * tenant type UUID, shared by all instances, the right one.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * isCritical is true here, unlike the create, space and license alarms.
 */
@EventObject(
  uuid = "8A9E9EF6428038470142804990410003",
  id = "mt32",
  isTransient = false,
  isCritical = true,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
      PlatformEventConstants.SEVERITY.ERROR })
public class TenantDataNotPresentAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant data not present alarm.
   *
   * @param tenant the tenant
   */
  public TenantDataNotPresentAlarm(Tenant tenant) {
    // The tenant must be non-null because its id is read first.
    this.lParam = tenant.getId();
    setL7Title("notification.mt32.title", tenant.getName());
    setL7Description("notification.mt32.text", tenant.getName());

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
