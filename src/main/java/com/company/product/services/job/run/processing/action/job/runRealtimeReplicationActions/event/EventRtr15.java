/*
 * Persistent error event for an unknown session id in a realtime replication job, supporting info,
 * error and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "C6A90FEEFEBF11EDBE560242AC120092", id = "error.rtr15.unknown.session.id.rtr.job", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr15 extends AbstractEvent {
  public EventRtr15(String vmName) {
    // The title uses the VM name, or localized common.na when it is null. The description key
    // takes no arguments.
    setL7Title("vmware.event.real.time.replication.rtr15.unknown.session.id.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr15.unknown.session.id.text");
  }
}
