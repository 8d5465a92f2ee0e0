/*
 * Records the start of a tenant update with a title key without arguments and a description naming
 * the tenant. The tenant id is the left parameter and the tenant type UUID the right one, as in
 * the other tenant events.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
  uuid = "8A9E9EF43ED6B9D0013ED6FDACDE0002",
  id = "mt.update.started",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
      PlatformEventConstants.SEVERITY.WARNING })
public class TenantUpdateStartedEvent extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant update started event.
   *
   * @param tenant the tenant
   */
  public TenantUpdateStartedEvent(Tenant tenant) {
    // The text is set before the id is stored; a null tenant throws at getName, so no partly built
    // event escapes.
    setL7Title("event.mt.update.started.title");
    setL7Description("event.mt.update.started.text", tenant.getName());
    this.lParam = tenant.getId();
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
