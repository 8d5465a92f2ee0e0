/*
 * Non-transient event that reports how bootable media creation on a host ended. The constructor
 * stores the host, activity id, status, user and reason. It then formats a localized message with
 * Lang.get and sets it as the finished description. The title key receives a short fixed English
 * word for the status as its argument.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "9FA3F5A1C289429E9E5903D14528AB64",
        id = "physical.bmr.end.create.bootable.media",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrEndCreateBootableMediaEvent extends AbstractEvent {

    private String host;
    private Long activityId;
    private PhysicalConstants.OPERATION_STATUS status;
    private String user;
    // Stored and exposed through getReason, but not used in the title or the message.
    private String reason;

    public BmrEndCreateBootableMediaEvent(PhysicalConstants.OPERATION_STATUS status,
                                          String host, Long activityId, String user,
                                          String reason, String timespent) {
        this.status = status;
        this.host = host;
        this.activityId = activityId;
        this.user = user;
        this.reason = reason;
        // message starts empty, but every branch that does not throw replaces it.
        String result, message = "";
        switch (status) {
            case COMPLETED:
                // This fixed English word, not a translated string, becomes the argument of the
                // title key below.
                result = "was created";
                message = Lang.get("physical.event.bmr.end.create.bootable.media.success",
                        new Object[]{this.host, timespent});
                break;
            case FAILED:
                result = "has failed";
                message = Lang.get("physical.event.bmr.end.create.bootable.media.failed",
                        new Object[]{this.host, timespent});
                break;
            case STOPPED:
                result = "stopped";
                // The stopped message names the user instead of the host, which the other two
                // messages use.
                message = Lang.get("physical.event.bmr.end.create.bootable.media.stopped",
                        new Object[]{this.user, timespent});
                break;
            // A null status throws NullPointerException at the switch. Any other unhandled value
            // throws here, before a title or description is set.
            default:
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
        setL7Title("physical.event.bmr.end.create.bootable.media.title", result);
        // setDescription receives text that is already formatted, whereas setL7Title receives a
        // key and its arguments.
        setDescription(message);
    }

    public String getHost() {
        return host;
    }

    public Long getActivityId() {
        return activityId;
    }

    // Only activityId has a setter; every other field is fixed at construction.
    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public String getUser() {
        return user;
    }

    public String getReason() {
        return reason;
    }
}
