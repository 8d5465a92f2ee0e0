/*
 * Builds a non-transient event for a physical discovery item, whose description key is filled with
 * the host and port that were tried. getLParam returns the item's id and getRParam returns the
 * class-wide discovery item type uuid.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "66C0206A463D43C48F42DC34674AFE00",
    id = "physical.discovery.item.no.response",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalNoResponseAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  // This is static and not final; it is set once at class load and reused by every event of this
  // class.
  private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

  public PhysicalNoResponseAlarm(PhysicalDiscoveryItem discoveryItem, String host, int port) {
    this.setL7Title("physical.event.di.update.failed.title");
    this.setL7Description("physical.event.di.update.failed.text9", host, port);
    lParam = discoveryItem.getId();
  }

  @Override
  public Long getLParam() {
    return lParam;
  }

  @Override
  public Long getRParam() {
    return rParam;
  }
}
