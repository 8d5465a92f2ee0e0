/*
 * Event recorded when updating remote transporters is stopped. It holds no fields and only
 * describes how many targets were involved and how long the run took.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(
        uuid = "E46D325BAF2442F6ADBDFC0C90464908",
        id = "autoupdate.update.transporters.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class UpdateRemoteTransportersStoppedEvent extends AbstractEvent {

    public UpdateRemoteTransportersStoppedEvent(List<TransporterHost> targets, int secondsSpent) {
        setL7Title("autoupdate.event.update.remote.transporters.stopped.title");
        // The target list is read here only for its size, so it must be non-null but is not kept;
        // secondsSpent goes through prettySeconds for display.
        setL7Description("autoupdate.event.update.remote.transporters.stopped.text", targets.size(), RenderingUtils.prettySeconds(secondsSpent));
    }
}
