/*
 * Builds a non-transient event that names a VM in its title and carries a fixed, argument-free
 * description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "59808A20FEBF12EDBE960242AC120002", id = "error.rtrf2.failover.job.not.available",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrf2 extends AbstractEvent {
    public EventRtrf2(String vmName) {
        // The title key differs in wording from the annotation id; the title falls back to the
        // common.na text when vmName is null.
        setL7Title("vmware.event.real.time.replication.rtrf2.replica.power.on.title",
                vmName != null ? vmName : Lang.get("common.na"));
        setL7Description("vmware.event.real.time.replication.rtrf2.replica.power.on.text");
    }
}
