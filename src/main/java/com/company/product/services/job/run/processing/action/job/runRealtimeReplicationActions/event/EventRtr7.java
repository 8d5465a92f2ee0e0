/*
 * Builds a non-transient event that puts the VM name in the title and the datastore name in the
 * description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "DD300C14FEC011EDBE560242AC120002", id = "error.rtr7.data.store.out.of.space",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr7 extends AbstractEvent {
    public EventRtr7(String vmName, String datastore) {
        // Neither argument has a null fallback, so each value goes to its formatter exactly as
        // given.
        setL7Title("vmware.event.real.time.replication.rtr7.data.store.out.of.space.title", vmName);
        setL7Description("vmware.event.real.time.replication.rtr7.data.store.out.of.space.text",
                datastore);
    }
}
