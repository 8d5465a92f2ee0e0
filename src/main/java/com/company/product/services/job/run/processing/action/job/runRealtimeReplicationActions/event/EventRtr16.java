/*
 * Persistent error event reporting a data change rate higher than throughput, supporting info,
 * error and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "585FC0BAFEC011EDBE560242AC120002", id = "error.rtr16.data.change.rate.higher.throughput", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr16 extends AbstractEvent {
  // The VM name goes into both title and description as given, with no substitute for null.
  public EventRtr16(String vmName) {
    setL7Title("vmware.event.real.time.replication.rtr16.data.change.rate.higher.than.throughput.title", vmName);
    setL7Description("vmware.event.real.time.replication.rtr16.data.change.rate.higher.than.throughput.text", vmName);
  }
}
