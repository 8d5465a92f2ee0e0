/*
 * Persistent error event reporting that the source's time is behind the target's, supporting info,
 * error and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "C5A70FEEFEBF11EDBE560242AC120012", id = "error.rtr17.time.source.behind.target", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr17 extends AbstractEvent {
  public EventRtr17(String vmName) {
    // A null VM name is replaced with localized common.na in the title. The description key is
    // used without arguments.
    setL7Title("vmware.event.real.time.replication.rtr17.time.source.behind.target.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr17.time.source.behind.target.text");
  }
}
