/*
 * Builds a non-transient event for a physical discovery item. Its description key gets a localized
 * label chosen from the transporter host's type, followed by the discovery item's host. getLParam
 * returns the item's id and getRParam returns the type uuid shared by the class.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
    uuid = "C9ADEFDC421A3G2B9C3736CB53A4377A",
    id = "physical.discovery.item.transporter.has.no.preshared.key",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterHasNoPreSharedKeyAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

  public TransporterHasNoPreSharedKeyAlarm(
      PhysicalDiscoveryItem discoveryItem, TransporterHost transporterHost) {
    // The constant sits on the left of equals, so a null host type picks the
    // "common.type.transporter" label instead of throwing. A null transporterHost still throws
    // NullPointerException.
    String transporterType =
        TransporterHost.TYPE.PHYSICAL.equals(transporterHost.getType())
            ? Lang.get("common.type.physical_machine_agent")
            : Lang.get("common.type.transporter");
    this.setL7Title("physical.event.di.update.failed.title");
    // The label is resolved through Lang.get before it is passed, so the description gets
    // translated text for the first argument and the raw host string for the second.
    this.setL7Description(
        "physical.event.di.update.failed.text11", transporterType, discoveryItem.getHost());
    lParam = discoveryItem.getId();
  }

  @Override
  public Long getLParam() {
    return lParam;
  }

  @Override
  public Long getRParam() {
    // This returns the same static uuid as the other discovery item events, not a value tied to
    // the transporter host.
    return rParam;
  }
}
