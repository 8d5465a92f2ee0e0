/*
 * Builds a non-transient event for a physical discovery item, picking one of two description keys
 * from the item's type and filling it with the item's name. The stored id and the class-wide type
 * uuid are what getLParam and getRParam return.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "C9ADEFDC761A4C2B9C3736CB53A6905A",
    id = "physical.discovery.item.wrong.platform",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalWrongPlatformAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

  public PhysicalWrongPlatformAlarm(PhysicalDiscoveryItem discoveryItem) {
    // A null type throws NullPointerException here, before any title or description is set.
    boolean isWindows = discoveryItem.getType().equals(PhysicalDiscoveryItem.TYPE.WINDOWS);
    this.setL7Title("physical.event.di.update.failed.title");
    // A WINDOWS item gets the ".windows" key; every other type, for example a Linux item, falls
    // through to the ".linux" key. The name is the one argument in both cases.
    this.setL7Description(
        isWindows
            ? "physical.event.di.update.failed.text4.windows"
            : "physical.event.di.update.failed.text4.linux",
        discoveryItem.getName());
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
