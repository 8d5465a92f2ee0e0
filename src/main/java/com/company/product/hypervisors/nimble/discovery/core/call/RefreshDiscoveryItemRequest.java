/*
 * Wraps one HPE Nimble discovery item to refresh, adding it to the async request support inherited
 * from AsyncSupportedRequest.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
  /**
   * Fixed at construction with no setter, so refreshing another item needs a new request.
   */
  private final HpeNimbleDiscoveryItem discoveryItem;

  public HpeNimbleDiscoveryItem getDiscoveryItem() {
    return discoveryItem;
  }

  public RefreshDiscoveryItemRequest(HpeNimbleDiscoveryItem discoveryItem) {
    this.discoveryItem = discoveryItem;
  }
}
