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
 * An event that is raised when assigning or unassigning brs of a tenant failed
 */
@EventObject(
    uuid = "388388eac58d11ea87d00242ac130003",
    id = "notification.br.assigned.to.tenant.failed",
    isTransient = false,
    isCritical = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR })
public class TenantRepoAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

  /**
   * Instantiates a new Tenant BR assigned/unassigned failed alarm.
   *
   * @param tenant the tenant
   * @param brNames the failed brs names
   * @param isAssign assign or not
   */
  public TenantRepoAssignedFailedAlarm(Tenant tenant, boolean isAssign, List<String> brNames) {
    // A null tenant throws NullPointerException here, before the names are joined.
    this.lParam = tenant.getId();
    // Joined with a bare comma and no space, so ["a", "b"] gives "a,b". An empty list gives "", a
    // null element appears as "null", and a null list throws NullPointerException.
    String factors = String.join(",", brNames);
    // isAssign true selects title1, text1 and reason1, and false selects title2, text2 and
    // reason2. The title gets the joined names then the tenant name; the description gets the
    // joined names then the reason.
    setL7Title(isAssign ? "notification.br.assigned.to.tenant.failed.title1" : "notification.br.assigned.to.tenant.failed.title2", factors, tenant.getName());
    setL7Description(isAssign ? "notification.br.assigned.to.tenant.failed.text1" : "notification.br.assigned.to.tenant.failed.text2",
      factors, Lang.get(isAssign ? "notification.br.assigned.to.tenant.failed.reason1" : "notification.br.assigned.to.tenant.failed.reason2"));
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
