/*
 * Builds the same kind of non-transient discovery item event as the direct no-response case, but
 * with its own description key, which is again given the host and port. The item's id feeds
 * getLParam, and a class-level type uuid feeds getRParam.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
    uuid = "077078CEB6AA11EDAFA10242AC120002",
    id = "physical.discovery.item.no.proxy.response",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class PhysicalNoResponseProxyAlarm extends AbstractEvent implements ParameterAware {

  private Long lParam;
  // This holds the same PhysicalConstants type uuid as the other discovery item events, so all of
  // them report one shared value.
  private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

  public PhysicalNoResponseProxyAlarm(PhysicalDiscoveryItem discoveryItem, String host, int port) {
    this.setL7Title("physical.event.di.update.failed.title");
    // The port is an int, so it is boxed when passed as a description argument; host may be any
    // string, including null.
    this.setL7Description("physical.event.di.update.failed.text10", host, port);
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
