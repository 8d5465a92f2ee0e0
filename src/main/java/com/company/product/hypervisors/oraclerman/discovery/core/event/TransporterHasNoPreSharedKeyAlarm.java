/*
 * Defines a non-transient alarm for an Oracle RMAN discovery item whose transporter host has no
 * pre-shared key. The constructor chooses a localized label for the host's type, builds the
 * description from that label and the item's host, and keeps the item's id; getLParam and
 * getRParam return that id and a static type id taken from the physical constants.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "C9ADEFDC421A5E2B9C3736CB53A4377A", id = "oracle.rman.discovery.item.transporter.has.no.preshared.key", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class TransporterHasNoPreSharedKeyAlarm extends AbstractEvent implements ParameterAware {

  private Long         lParam;

  private static Long  rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

  public TransporterHasNoPreSharedKeyAlarm(OracleRmanDiscoveryItem di, TransporterHost transporterHost) {

    // Calling equals on the constant means a null host type falls to the generic transporter label
    // rather than failing.
    String transporterType = TransporterHost.TYPE.PHYSICAL.equals(transporterHost.getType())
        ? Lang.get("common.type.physical_machine_agent")
        : Lang.get("common.type.transporter");
    this.setL7Title("oracle.rman.event.di.update.failed.title");
    // Argument order matters: type label first, host second.
    this.setL7Description("oracle.rman.event.di.update.failed.text8", new Object[] { transporterType,  di.getHost()});

    this.lParam = di.getId();
  }

  @Override
  public Long getLParam() {
    return this.lParam;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
