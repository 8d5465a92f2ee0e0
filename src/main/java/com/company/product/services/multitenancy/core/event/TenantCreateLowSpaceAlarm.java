/*
 * Builds an alarm about low space for a tenant, with a fixed title key holding the tenant name and
 * a description holding the name and a byte limit formatted by RenderingUtils.prettyBytes. Like
 * the other tenant alarms it reports the tenant id and the tenant type UUID through getLParam and
 * getRParam.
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
    uuid = "8A9E9EF64280384701428038478E0000",
    id = "mt2",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TenantCreateLowSpaceAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant create low space alarm.
   *
   * @param tenant the tenant
   * @param limit the limit
   */
  public TenantCreateLowSpaceAlarm(Tenant tenant, long limit) {
    this.lParam = tenant.getId();
    setL7Title("notification.mt2.title", tenant.getName());
    // The limit arrives as a long byte count and is turned into display text only here, just
    // before it becomes a description argument.
    setL7Description("notification.mt2.text", tenant.getName(), RenderingUtils.prettyBytes(limit));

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
