/*
 * Persistent error event reporting that the journal service stopped, supporting info, error and
 * warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "9981ACD738C74C47AB8C4532AF1C8545", id = "error.rtr14.journal.service.stop", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr14 extends AbstractEvent {
  public EventRtr14(String vmName) {
    // The title replaces a null VM name with localized common.na, but the description is given the
    // name as passed.
    setL7Title("vmware.event.real.time.replication.rtr14.journal.service.stop.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr14.journal.service.stop.text", vmName);
  }
}
