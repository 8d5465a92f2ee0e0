/*
 * Event raised when an export to a local directory finishes. It stores the operation uuid, the raw
 * status and the optional reason, and builds a description from the localized status and the
 * reason. Its title takes no arguments. The no-arg getters return the stored values, while the
 * inherited getStatus(status) supplies the localized text.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.exportbackup.ExportBackupConstants;

@EventObject(uuid = "2C90943A57B123A30157B123A320010", id = "exportbackup.local.finished",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,  PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ExportToLocalFinishedEvent extends AbstractExportBackupFinishedEvent {
    private String operationUuid;
    private ExportBackupConstants.OPERATION_STATUS status;
    private String reason;

    // Delegates with a null reason, which @N on the full constructor allows.
    public ExportToLocalFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status) {
        this(operationUuid, status, null);
    }

    public ExportToLocalFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status, @N String reason) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.reason = reason;
        this.setL7Title("exportbackup.local.finished.title");
        // A status outside STOPPED, FAILED and COMPLETED throws FeatureNotSupportedException from
        // getStatus(status). Because the fields are assigned first, that throw happens after they
        // are set, but the constructor still does not finish.
        this.setL7Description("exportbackup.local.finished.text", getStatus(status), getReason(reason));
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ExportBackupConstants.OPERATION_STATUS getStatus() {
        // Returns the raw enum value that was given to the constructor.
        return status;
    }

    public String getReason() {
        // Returns the reason as passed, which is null when the two-arg constructor was used.
        return reason;
    }
}
