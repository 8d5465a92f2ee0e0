/*
 * Builds a non-transient event announcing that a transporter host was removed, with a localized
 * title and a description filled with the host's name. Through ParameterAware it exposes the
 * removed host's id as the left parameter and the transporter resource-type uuid as the right one.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject
(
  uuid = "8A9E9EEF3D922965013D922D09F30003",
  id = "transporter.removed",
  isTransient = false,
  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterRemovedEvent extends AbstractEvent implements ParameterAware
{
  private Long lParam;
  // Static, so it is computed once when the class loads and every instance returns the same value
  // from getRParam.
  private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

  public TransporterRemovedEvent(TransporterHost transporterHost)
  {
    setL7Title("event.tr.removed.title");
    setL7Description("event.tr.removed.text", transporterHost.getName());
    lParam = transporterHost.getId();
  }

  @Override
  public Long getLParam()
  {
    return lParam;
  }

  @Override
  public Long getRParam()
  {
    return rParam;
  }
}
