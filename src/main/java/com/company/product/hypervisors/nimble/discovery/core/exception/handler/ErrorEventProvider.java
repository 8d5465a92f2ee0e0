/*
 * Contract for turning a refresh failure on a discovery item into either an Alert attached to the
 * item's state or an AbstractEvent alarm; the refresh error handler picks one implementation per
 * exception.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;

public interface ErrorEventProvider {

    Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable);

    AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable);

}
