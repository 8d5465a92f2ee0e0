/*
 * Builds a non-transient event for a named VM from fixed title and description message keys.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "C0A71FEEFEBF11EDBE560242AC120002", id = "error.rtr8.exceeded.journal.size.limit",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr8 extends AbstractEvent {
    public EventRtr8(String vmName) {
        // A null vmName is swapped for the localized common.na text in the title only; the
        // description receives the raw value.
        setL7Title("vmware.event.real.time.replication.rtr8.exceeded.journal.size.limit.title", vmName != null ? vmName : Lang.get("common.na"));
        setL7Description("vmware.event.real.time.replication.rtr8.exceeded.journal.size.limit.text", vmName);
    }
}
