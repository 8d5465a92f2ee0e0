/*
 * Records how an Office 365 recovery operation ended: its operation identifier, its final status
 * and the reason text, with title and description keys chosen from the status.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

@EventObject(
    uuid = "8A9E9ED760BBF2D00160BBF380280003",
    id = "rts.office365.recovery.complete",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }
)
public class Office365RecoveryCompleteEvent extends AbstractObjectRecoveryEvent
{
    private String operationUuid;
    private FlrConstants.OPERATION_STATUS status;
    private String statusDesc;

    public Office365RecoveryCompleteEvent(String _operationUuid, FlrConstants.OPERATION_STATUS _status, String _reason,
            String _backupObjectName
    ) {
        operationUuid = _operationUuid;
        status = _status;
        statusDesc = _reason;

        // The result word from the inherited getResult is appended to both message keys, so each
        // status it accepts selects its own pair of keys. The description gets the backup object
        // name and the inherited getReason of the raw reason, while statusDesc keeps the raw
        // reason.
        String result = getResult(_status);
        setL7Title("activity.recovery.office365.complete.title." + result);
        setL7Description("activity.recovery.office365.complete.text." + result, _backupObjectName, getReason(_reason));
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
