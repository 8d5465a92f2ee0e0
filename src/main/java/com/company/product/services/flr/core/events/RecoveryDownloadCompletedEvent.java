/*
 * Event recorded when a download operation finishes, holding the operation UUID, its final status
 * and the reason text. The constructor turns the status into a suffix that selects the title and
 * description keys, so one class covers success, failure and stop.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

import org.apache.commons.lang3.StringUtils;

@EventObject(
        uuid = "8A9E9ED139C91C240139C91C24960003",
        id = "recovery.download.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class RecoveryDownloadCompletedEvent extends AbstractEvent {
    private String operationUuid;
    private FlrConstants.OPERATION_STATUS status;
    private String statusDesc;

    public RecoveryDownloadCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status,
                                          String reason, String recoveryTypeName, String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;

        String result;
        // Maps status to a key suffix; for example FAILED gives "fail", so the title key becomes
        // services.flr.download.completed.title.fail. A null status throws NullPointerException at
        // this switch.
        switch (status) {
            case COMPLETED:
                result = "success";
                break;
            case FAILED:
                result = "fail";
                break;
            case STOPPED:
                result = "stop";
                break;
            default:
                // Any other status aborts construction, so callers may only pass COMPLETED, FAILED
                // or STOPPED.
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
        // StringUtils.capitalize upper-cases only the first character, e.g. "file" becomes "File",
        // and returns null for null; the type name and backupObjectName are used here but not
        // stored.
        setL7Title("services.flr.download.completed.title." + result, StringUtils.capitalize(recoveryTypeName));
        setL7Description("services.flr.download.completed.text." + result, StringUtils.capitalize(recoveryTypeName),
                backupObjectName, getReason(reason));
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public FlrConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }
}
