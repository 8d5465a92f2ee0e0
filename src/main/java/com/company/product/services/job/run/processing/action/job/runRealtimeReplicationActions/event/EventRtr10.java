/*
 * Persistent error event for a data store limit, with the VM name in its title and the host in its
 * description, and supporting info, error and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "916DC47EFEC011EDBE560242AC120002", id = "error.rtr10.data.store.limit", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr10 extends AbstractEvent {
  // Both arguments go into the messages as given, with no fallback for null.
  public EventRtr10(String vmName, String host) {
    setL7Title("vmware.event.real.time.replication.rtr10.data.store.limit.title", vmName);
    setL7Description("vmware.event.real.time.replication.rtr10.data.store.limit.text", host);
  }
}
