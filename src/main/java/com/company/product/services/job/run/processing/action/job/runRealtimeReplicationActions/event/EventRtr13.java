/*
 * Persistent error event reporting that the source IO filter service stopped, supporting info,
 * error and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "9981AED738C74C47AB8C7532AF1C8545", id = "error.rtr13.source.io.filter.service.stop", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr13 extends AbstractEvent {
  public EventRtr13(String vmName) {
    // A null VM name becomes localized common.na in the title, while the description receives the
    // original value, which may be null.
    setL7Title("vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.text", vmName);
  }
}
