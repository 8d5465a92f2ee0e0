/*
 * Persistent error event reporting that the IO filter was not established, supporting info, error
 * and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "C4A70FEEFEBF11EDBE560242AC120002", id = "error.rtr18.io.filter.not.established", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr18 extends AbstractEvent {
  public EventRtr18(String vmName) {
    // The title falls back to localized common.na for a null VM name, and the description takes no
    // arguments.
    setL7Title("vmware.event.real.time.replication.rtr18.io.filter.not.established.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr18.io.filter.not.established.text");
  }
}
