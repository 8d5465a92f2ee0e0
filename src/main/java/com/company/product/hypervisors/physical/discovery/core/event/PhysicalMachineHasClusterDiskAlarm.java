/*
 * Builds a non-transient event about one physical discovery item, using the common failure title
 * key and a confirmation-style description key. Only the item's id is kept per instance; the type
 * uuid returned by getRParam belongs to the class.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "C46A81DB7A4146579F806BD7F5D27B48",
    id = "physical.discovery.item.has.cluster.disk",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalMachineHasClusterDiskAlarm extends AbstractEvent
    implements ParameterAware {

  private Long lParam;
  // This is shared by all instances and taken from PhysicalConstants when the class loads, not per
  // event.
  private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

  public PhysicalMachineHasClusterDiskAlarm(PhysicalDiscoveryItem discoveryItem) {
    this.setL7Title("physical.event.di.update.failed.title");
    this.setL7Description("physical.event.di.update.confirm.to.proceed.text2");
    // This is the only value read from discoveryItem, so the event holds no reference to the item
    // itself.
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
