/*
 * Persistent error event whose message keys report that the maximum number of threads was
 * exceeded, supporting info, error and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "9982ACD738C74C47AB8C4532AF1C8517", id = "error.rtr12.journal.can.not.read.write", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr12 extends AbstractEvent {
  public EventRtr12(String vmName) {
    // A null VM name falls back to localized common.na in the title only. The description gets the
    // name unchanged.
    setL7Title("vmware.event.real.time.replication.rtr12.maximum.number.threads.exceeded.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr12.maximum.number.threads.exceeded.text", vmName);
  }
}
