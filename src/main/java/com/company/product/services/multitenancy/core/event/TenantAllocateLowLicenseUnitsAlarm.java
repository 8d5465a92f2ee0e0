/*
 * Builds an alarm about a tenant's license-unit allocation, choosing between two title and
 * description key pairs by whether the tenant is new and filling both with the tenant name.
 * Through ParameterAware it exposes the tenant id as the left parameter and the tenant type UUID
 * as the right one.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
    uuid = "8A9E9EF6428038470142804917D10002",
    id = "mt3",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TenantAllocateLowLicenseUnitsAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  // Static, so it is read once when the class loads and shared by every instance.
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant allocate low license units alarm.
   *
   * @param tenant the tenant
   * @param isNew the is new
   */
  public TenantAllocateLowLicenseUnitsAlarm(Tenant tenant, boolean isNew) {
    // The tenant must be non-null, since its id is read before any text is set.
    this.lParam = tenant.getId();
    // isNew true selects the .1 keys and false the .2 keys; the description uses the same switch,
    // so title and text match.
    setL7Title(isNew ? "notification.mt3.title.1" : "notification.mt3.title.2", tenant.getName());
    setL7Description(isNew ? "notification.mt3.text.1" : "notification.mt3.text.2", tenant.getName());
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
