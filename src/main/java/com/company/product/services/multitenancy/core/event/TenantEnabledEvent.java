/*
 * Records a successful tenant enable as a non-transient event, mirroring the disabled event with
 * the enabled keys: a title key without arguments and a description key holding the tenant name.
 * The tenant id is kept as the left parameter, and the right parameter is the tenant type UUID.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * An event for a successful enable operation of a tenant
 */
@EventObject(
    uuid = "8A9E9EF63EDB0756013EDB0756440000",
    id = "tenant.enabled",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TenantEnabledEvent extends AbstractEvent implements ParameterAware {

  private Long lParam;
  // Class-level and read once at load time; it does not vary per instance.
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new tenant enabled event.
   *
   * @param tenant the tenant
   */
  public TenantEnabledEvent(Tenant tenant) {
    // Captured before the text setters run, so a null tenant fails before anything else is set.
    this.lParam = tenant.getId();
    setL7Title("event.mt.enabled.title");
    setL7Description("event.mt.enabled.text", tenant.getName());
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
