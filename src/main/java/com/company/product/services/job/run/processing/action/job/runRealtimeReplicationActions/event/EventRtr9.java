/*
 * Builds a non-transient event whose title takes no arguments, while the VM name fills the
 * description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "C0A71FEEFEBF18EDBE568242AC120002", id = "error.rtr9.snapshot.number.limit",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr9 extends AbstractEvent {

    public EventRtr9(String vmName) {
        // The title is identical for every VM, so the name is visible only through the
        // description.
        setL7Title("vmware.event.real.time.replication.rtr9.snapshot.number.limit.title");
        setL7Description("vmware.event.real.time.replication.rtr9.snapshot.number.limit.text", vmName);
    }
}
