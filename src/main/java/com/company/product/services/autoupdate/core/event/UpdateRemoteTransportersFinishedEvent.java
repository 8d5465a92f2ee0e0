/*
 * Event recorded when updating remote transporters finishes. It keeps the hosts that succeeded and
 * the total attempted, and renders both counts plus the elapsed time into its description.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.util.List;

@EventObject(
        uuid = "4E81952DA99F4737BC219B4B4E9D15FB",
        id = "autoupdate.update.remote.transporters.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class UpdateRemoteTransportersFinishedEvent extends AbstractEvent {

    private final Integer transporterTotal;
    private final List<TransporterHost> successfulList;

    public UpdateRemoteTransportersFinishedEvent(List<TransporterHost> successfulList, Integer total, int secondsSpent) {
        this.successfulList = successfulList;
        this.transporterTotal = total;
        setL7Title("autoupdate.event.update.remote.transporters.finished.title");
        // The description gets the success count, the total and a readable duration; for example,
        // 3 successful hosts out of a total of 5 after 90 seconds passes 3, 5 and
        // prettySeconds(90). successfulList must be non-null because size() is called here.
        setL7Description("autoupdate.event.update.remote.transporters.finished.text", successfulList.size(), total, RenderingUtils.prettySeconds(secondsSpent));
    }

    public Integer getTransporterTotal() {
        return transporterTotal;
    }

    public List<TransporterHost> getSuccessfulList() {
        return successfulList;
    }
}
