/*
 * Persistent error event reporting that the journal service was not established, supporting info,
 * error and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "9981ACD738C74C47AB8C4532AF1C8567", id = "error.rtr19.journal.service.not.established", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr19 extends AbstractEvent {
  public EventRtr19(String vmName) {
    // A null VM name becomes localized common.na in the title. The description key has no
    // arguments.
    setL7Title("vmware.event.real.time.replication.rtr19.journal.service.not.established.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr19.journal.service.not.established.text");
  }
}
