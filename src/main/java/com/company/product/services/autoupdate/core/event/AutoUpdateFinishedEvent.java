/*
 * Persistent event recording that a full auto-update finished. It keeps the seconds spent and the
 * transporter totals. The description key depends on whether every transporter was updated.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "C65FCB0AE4B74D0180858BAB5334F4DF",
        id = "autoupdate.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class AutoUpdateFinishedEvent extends AbstractEvent {
    private int secondsSpent;
    private int transporterTotal;
    private int transporterUpdatedCount;

    public AutoUpdateFinishedEvent(int secondsSpent, int transporterTotal, int transporterUpdatedCount) {
        this.secondsSpent = secondsSpent;
        this.transporterTotal = transporterTotal;
        this.transporterUpdatedCount = transporterUpdatedCount;
        setL7Title("autoupdate.event.finished.title");


        // For example, 5 updated of 5 selects finished.text, while 3 of 5 selects the
        // failed-transporters text. Any mismatch, including an updated count above the total,
        // takes the second branch. In both cases the formatted duration is the only parameter, and
        // the counts are not put into the text.
        setL7Description(
                transporterUpdatedCount == transporterTotal ?
                "autoupdate.event.finished.text" :
                "autoupdate.event.finished.with.failed.transporters.text",
                RenderingUtils.prettySeconds(secondsSpent));
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }

    public int getTransporterTotal() {
        return transporterTotal;
    }

    public int getTransporterUpdatedCount() {
        return transporterUpdatedCount;
    }
}
