/*
 * Builds an alarm for transport resources that could not be assigned to a tenant. The failed names
 * are joined into one string that appears in the title beside the tenant name and in the
 * description beside a fixed reason text from Lang. The tenant id and the tenant type UUID are
 * exposed through ParameterAware.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * An event that is raised when assigning trs to a tenant failed
 */
@EventObject(
    uuid = "388388eac58d11ea87d00242ac130005",
    id = "notification.tr.assigned.to.tenant.failed",
    isTransient = false,
    isCritical = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TenantTranAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new Tenant TR assigned failed alarm.
   *
   * @param tenant the tenant
   * @param trNames the failed assigned transport resources
   */
  public TenantTranAssignedFailedAlarm(Tenant tenant, List<String> trNames) {
    this.lParam = tenant.getId();
    // Names are joined with a bare comma and no space, so a list of tr1 and tr2 becomes tr1,tr2;
    // an empty list yields an empty string and a null list throws.
    String factors = String.join(",", trNames);
    setL7Title("notification.tr.assigned.to.tenant.failed.title", factors, tenant.getName());
    // The reason is a fixed Lang text, not caller input, so only the names differ between
    // failures.
    setL7Description("notification.tr.assigned.to.tenant.failed.text", factors,
      Lang.get("notification.tr.assigned.to.tenant.failed.reason"));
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
