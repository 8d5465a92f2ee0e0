/*
 * Builds a non-transient event reporting that a transporter host finished updating. As with the
 * start event, a VMAGENT host selects node message keys and other types select transporter keys.
 * The description gets the host name and secondsSpent formatted by RenderingUtils.prettySeconds.
 * Besides the host id and the shared transporter type uuid parameters, it keeps the host itself,
 * which getTransporterHost returns.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

@EventObject
(
  uuid = "8A8A9E9EEF3D922965013D922C67500002",
  id = "transporter.updated",
  isTransient = false,
  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterUpdatedEvent extends AbstractEvent implements ParameterAware
{
  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
  // Holds the very object passed to the constructor, not a copy, so later changes to that host are
  // seen through the getter.
  private TransporterHost transporterHost;

  public TransporterUpdatedEvent(TransporterHost transporterHost, int secondsSpent)
  {
    setL7Title(transporterHost.getType() == TransporterHost.TYPE.VMAGENT ? "event.node.updated.title" : "event.tr.updated.title");
    setL7Description
      (
        transporterHost.getType() == TransporterHost.TYPE.VMAGENT ? "event.node.updated.text" : "event.tr.updated.text",
        transporterHost.getName(),
        RenderingUtils.prettySeconds(secondsSpent)
      );
    lParam = transporterHost.getId();
    this.transporterHost = transporterHost;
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

  public TransporterHost getTransporterHost()
  {
    return transporterHost;
  }
}
