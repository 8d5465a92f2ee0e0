/*
 * Records the end of an SQL recovery operation with its identifier, final status and reason, and
 * picks message keys from the status through its own switch.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

@EventObject(
    uuid = "2C9094285B8B2F70015B8B90EC420001",
    id = "rts.sql.recovery.complete",
    isTransient = false,
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR }
)
public class SqlRecoveryCompleteEvent extends AbstractEvent
{
    private String operationUuid;
    private FlrConstants.OPERATION_STATUS status;
    private String statusDesc;

    public SqlRecoveryCompleteEvent(String _operationUuid, FlrConstants.OPERATION_STATUS _status,
            String _reason,
            String _backupObjectName
    ) {
        operationUuid = _operationUuid;
        status = _status;
        statusDesc = _reason;

        String result;
        // Only COMPLETED, FAILED and STOPPED map to a key suffix. Any other status throws
        // FeatureNotSupportedException from the constructor, and a null status throws
        // NullPointerException at the switch, so no event is produced in either case.
        switch (_status) {
            case COMPLETED: {
                result = "success";
                break;
            }
            case FAILED: {
                result = "fail";
                break;
            }
            case STOPPED: {
                result = "stop";
                break;
            }
            default: {
                throw new FeatureNotSupportedException("unsupported status: " + _status);
            }
        }
        // For example, FAILED gives activity.recovery.sql.complete.title.fail and the matching
        // text key, whose arguments are the backup object name and getReason of the raw reason.
        setL7Title("activity.recovery.sql.complete.title." + result);
        setL7Description("activity.recovery.sql.complete.text." + result, _backupObjectName,
                getReason(_reason));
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
