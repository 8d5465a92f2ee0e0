/*
 * Builds a non-transient event whose title key takes no arguments and whose description is filled
 * with a host name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "C3A70FEEFEBF11EDBE560242AC120002", id = "error.rtr3.io.filter.inaccessible",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr3 extends AbstractEvent {
    // hostName is passed unchanged, so a null value reaches the description formatter as is.
    public EventRtr3(String hostName) {
        setL7Title("vmware.event.real.time.replication.rtr3.io.filter.inaccessible.title");
        setL7Description("vmware.event.real.time.replication.rtr3.io.filter.inaccessible.text",
                hostName);
    }
}
