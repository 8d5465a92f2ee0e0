/*
 * Builds a non-transient event for a physical discovery item using the common failure title key
 * and a fixed description key that takes no arguments. getLParam returns the stored item id, and
 * getRParam returns the static type uuid.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "B9ADEFDC761A4C2B9C3126CB53A6905A",
    id = "physical.discovery.item.os.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalOsNotSupportedAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  // This is read from PhysicalConstants once per class load; changing it at runtime would affect
  // every instance.
  private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

  public PhysicalOsNotSupportedAlarm(PhysicalDiscoveryItem discoveryItem) {
    this.setL7Title("physical.event.di.update.failed.title");
    this.setL7Description("physical.event.di.update.confirm.to.proceed.text");
    // The id is copied at construction, so later changes to the item's id are not seen by
    // getLParam.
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
