/*
 * Non-transient event that reports how a BMR operation ended. The constructor stores the
 * identifying fields, then picks localized title and description keys by status: COMPLETED, FAILED
 * or STOPPED. The user and the time spent only feed the description arguments and are not kept as
 * fields.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "9FA3F5A1C289429E9E5903D14528AB84",
        id = "physical.bmr.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrCompletedEvent extends AbstractEvent {

    private String operationUuid;
    private String sessionUuid;
    private String backupName;
    private String targetHost;
    // Free-text status detail, stored as given. It is not passed into the title or description.
    private String statusDesc;
    private PhysicalConstants.OPERATION_STATUS status;

    public BmrCompletedEvent(String operationUuid, String sessionUuid, String backupName, String targetHost,
                             String statusDesc, String user, String timeSpent, PhysicalConstants.OPERATION_STATUS status,
                             AbstractRequest.INITIATOR initiator) {
        this.operationUuid = operationUuid;
        this.sessionUuid = sessionUuid;
        this.backupName = backupName;
        this.targetHost = targetHost;
        this.status = status;
        this.statusDesc = statusDesc;
        // Switching on a null status throws NullPointerException. Any status other than the three
        // handled here throws FeatureNotSupportedException, so the event is never built, even
        // though the fields above were already assigned.
        switch (status) {
            case COMPLETED:
                setL7Title("physical.bmr.completed.title");
                // Only the completed text takes the user. The failed and stopped texts take the
                // backup name, the target host and the time spent.
                setL7Description("physical.bmr.completed.text", backupName, targetHost, user, timeSpent);
                break;
            case FAILED:
                setL7Title("physical.bmr.failed.title");
                setL7Description("physical.bmr.failed.text", backupName, targetHost, timeSpent);
                break;
            case STOPPED:
                setL7Title("physical.bmr.stopped.title");
                setL7Description("physical.bmr.stopped.text", backupName, targetHost, timeSpent);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status: " + status);
        }
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getBackupName() {
        return backupName;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public PhysicalConstants.OPERATION_STATUS getStatus() {
        return status;
    }
}
