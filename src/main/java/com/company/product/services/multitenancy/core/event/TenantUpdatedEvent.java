/*
 * Records a finished tenant update, naming the tenant and the time spent in the description, under
 * a title key without arguments. The seconds are formatted by RenderingUtils.prettySeconds, and
 * the tenant id and tenant type UUID are returned as the left and right parameters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.RenderingUtils;

@EventObject(
  uuid = "8A9E9EF43ED6B9D0013ED6EB60EE0001",
  id = "mt.updated",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
      PlatformEventConstants.SEVERITY.WARNING })
public class TenantUpdatedEvent extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant updated event.
   *
   * @param tenant the tenant
   * @param secondsSpent the seconds spent
   */
  public TenantUpdatedEvent(Tenant tenant, int secondsSpent) {
    setL7Title("event.mt.updated.title");
    // secondsSpent is a raw int count of seconds, turned into display text only here.
    setL7Description("event.mt.updated.text", tenant.getName(), RenderingUtils.prettySeconds(secondsSpent));
    // Stored after the text is set, so getLParam refers to the same tenant named in the
    // description.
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
