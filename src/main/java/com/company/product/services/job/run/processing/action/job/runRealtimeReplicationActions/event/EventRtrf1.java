/*
 * Builds a non-transient event that names a VM in its title and uses a description key with no
 * arguments.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "59805A20FEBF12EDBE560242AC120002", id = "error.rtrf1.recovery.point.not.available",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrf1 extends AbstractEvent {
    public EventRtrf1(String vmName) {
        // A null vmName becomes the localized common.na text, so the title placeholder is never
        // given null.
        setL7Title("vmware.event.real.time.replication.rtrf1.recovery.point.not.available.title",
                vmName != null ? vmName : Lang.get("common.na"));
        // The two literals join at compile time into a single key, and the description has no
        // placeholders.
        setL7Description("vmware.event.real.time.replication.rtrf1.recovery.point.not" +
                ".available.text");
    }
}
