/*
 * Builds a non-transient event reporting that an update of a transporter host has started. The
 * host type picks the message keys: a VMAGENT host gets the node title and text, and any other
 * type gets the transporter ones. The description is filled with the host name. The host id and
 * the shared transporter resource-type uuid are exposed as the left and right parameters.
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
  uuid = "8A9E9EEF3D922965013D922DD0ED0004",
  id = "transporter.update.started",
  isTransient = false,
  supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterUpdateStartedEvent extends AbstractEvent implements ParameterAware
{
  private Long lParam;
  private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

  public TransporterUpdateStartedEvent(TransporterHost transporterHost)
  {
    // The enum is compared by reference, so a host whose type is null falls through to the
    // transporter keys.
    setL7Title(
      transporterHost.getType() == TransporterHost.TYPE.VMAGENT ? "event.node.update.started.title" : "event.tr.update.started.title"
    );

    setL7Description(
      transporterHost.getType() == TransporterHost.TYPE.VMAGENT ? "event.node.update.started.text" : "event.tr.update.started.text",
      transporterHost.getName()
    );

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
