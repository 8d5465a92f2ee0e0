/*
 * Non-transient event that reports how getting an ISO ended, built the same way as the
 * bootable-media end event. A short English status word feeds the localized title, and a message
 * formatted by Lang.get becomes the description.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "9FA3F5A1C289429E9E5903D14528AB74",
        id = "physical.bmr.end.patch.image",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrEndGetIsoEvent extends AbstractEvent {

    private PhysicalConstants.OPERATION_STATUS status;
    private Long activityId;
    private String host;
    private String user;
    // Kept only for getReason; it is not part of the title or the message.
    private String reason;

    public BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS status, Long activityId, String host, String user,
                             String reason, String timespent) {
        this.status = status;
        this.activityId = activityId;
        this.host = host;
        this.user = user;
        this.reason = reason;
        // Neither needs an initial value, because every non-throwing branch assigns both and the
        // default branch throws, which satisfies Java's definite-assignment check.
        String result, message;
        switch (status) {
            case COMPLETED:
                result = "finished";
                // All three messages take the user and the time spent. host is stored, but no text
                // uses it.
                message = Lang.get("physical.event.bmr.end.get.iso.successful", new Object[]{this.user, timespent});
                break;
            case FAILED:
                result = "has failed";
                message = Lang.get("physical.event.bmr.end.get.iso.failed", new Object[]{this.user, timespent});
                break;
            case STOPPED:
                result = "has stopped";
                message = Lang.get("physical.event.bmr.end.get.iso.stopped", new Object[]{this.user, timespent});
                break;
            default:
                // Reached for any status other than COMPLETED, FAILED and STOPPED. A null status
                // fails earlier, at the switch, with NullPointerException.
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
        setL7Title("physical.event.bmr.end.get.iso.title", result);
        setDescription(message);

    }

    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public Long getActivityId() {
        return activityId;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }
}
