/*
 * Builds a non-transient event for a named VM, with both title and description keyed by fixed
 * message keys.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "C2A70FEEFEBF11EDBE560242AC120002", id = "error.rtr4.exceeded.rpo",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr4 extends AbstractEvent {
    public EventRtr4(String vmName) {
        // A null vmName is replaced in the title by the localized common.na text, while the
        // description below still receives vmName unchanged, null included.
        setL7Title("vmware.event.real.time.replication.rtr4.exceeded.rpo.title", vmName != null ? vmName : Lang.get("common.na"));
        setL7Description("vmware.event.real.time.replication.rtr4.exceeded.rpo.text", vmName);
    }
}
