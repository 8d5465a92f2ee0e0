/*
 * Persistent error event for a journal that cannot be read or written, supporting info, error and
 * warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "C8A72FEEFEBF11EDBE560242AC120002", id = "error.rtr11.journal.can.not.read.write", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr11 extends AbstractEvent {
  public EventRtr11(String vmName) {
    // A null VM name is shown in the title as the localized common.na text. The description still
    // receives the raw value, which may be null.
    setL7Title("vmware.event.real.time.replication.rtr11.journal.can.not.read.write.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr11.journal.can.not.read.write.text", vmName);
  }
}
