/*
 * Builds one alarm for either a failed enable or a failed disable: enable true selects the .1
 * title and text keys, false the .2 keys. Both carry the tenant name, and the description also
 * carries the reason after the inherited getReason handles it. The tenant id and tenant type UUID
 * are exposed as the left and right parameters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
  uuid = "8A9E9EF63EDB0756013EDB0C34540003",
  id = "mt20",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
      PlatformEventConstants.SEVERITY.ERROR })
public class TenantEnableDisableFailedAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant enable disable failed alarm.
   *
   * @param tenant the tenant
   * @param reason the reason
   * @param enable the enable
   */
  public TenantEnableDisableFailedAlarm(Tenant tenant, String reason, boolean enable) {
    // A null tenant throws here, before any text is set.
    this.lParam = tenant.getId();
    setL7Title(enable ? "notification.mt20.title.1" : "notification.mt20.title.2", tenant.getName());
    setL7Description(enable ? "notification.mt20.text.1" : "notification.mt20.text.2", tenant.getName(), getReason(reason));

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
