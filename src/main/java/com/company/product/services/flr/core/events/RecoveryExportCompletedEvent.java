/*
 * Event recorded when a recovery point export operation finishes, successfully or not, holding the
 * operation UUID, its final status and the reason text. The constructor turns the status into a
 * suffix that selects the export title and description keys, so one class covers success, failure
 * and stop.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

import org.apache.commons.lang3.StringUtils;

/**
 *  Event fires when recovery point export operation completes: in success scenario or with an error.
 */
@EventObject(
        uuid = "05618AF2BB8746D58CFC43EC1BF2DCA1",
        id = "recovery.export.completed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR}
)
public class RecoveryExportCompletedEvent extends AbstractEvent {
    private String operationUuid;
    private FlrConstants.OPERATION_STATUS status;
    private String statusDesc;

    public RecoveryExportCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status,
                                        String reason, String recoveryTypeName, String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;

        String result;
        // Maps status to a key suffix; for example STOPPED gives "stop", so the description key
        // becomes services.flr.export.completed.text.stop. A null status throws
        // NullPointerException at this switch.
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
        // The type name is capitalized only in its first character and, like backupObjectName, is
        // used here but not stored; the reason is passed through getReason for the description.
        setL7Title("services.flr.export.completed.title." + result, StringUtils.capitalize(recoveryTypeName));
        setL7Description("services.flr.export.completed.text." + result, StringUtils.capitalize(recoveryTypeName),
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
