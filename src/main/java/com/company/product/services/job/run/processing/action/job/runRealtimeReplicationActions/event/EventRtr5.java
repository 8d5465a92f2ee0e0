/*
 * Builds a non-transient event for a named VM from two fixed message keys that differ from the id
 * in the annotation.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "59704A20FEBF11EDBE560242AC120002", id = "error.rtr5.exceeded.rpo",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr5 extends AbstractEvent {
    public EventRtr5(String vmName) {
        // The title falls back to the localized common.na text when vmName is null; the
        // description gets vmName as passed.
        setL7Title("vmware.event.real.time.replication.rtr5.caught.up.rpo.title", vmName != null ? vmName : Lang.get("common.na"));
        setL7Description("vmware.event.real.time.replication.rtr5.caught.up.rpo.text", vmName);
    }
}
