/*
 * Event raised when an export to a CIFS target finishes. It keeps the operation uuid, the raw
 * status and the optional reason, and builds a localized description from the status text and the
 * reason. The no-arg getStatus and getReason overloads return the stored raw values, while the
 * inherited one-arg methods produce text for the description.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.exportbackup.ExportBackupConstants;

@EventObject(uuid = "2C90943A57B123A30157B123A320013", id = "exportbackup.cifs.finished",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,  PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class ExportToCifsFinishedEvent extends AbstractExportBackupFinishedEvent {
    private String operationUuid;
    private ExportBackupConstants.OPERATION_STATUS status;
    private String reason;

    // Used when no reason applies. It delegates to the full constructor with a null reason.
    public ExportToCifsFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status) {
        this(operationUuid, status, null);
    }

    // The reason is marked @N, so null is allowed. The fields are assigned before the title and
    // description are built.
    public ExportToCifsFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status, @N String reason) {
        this.reason = reason;
        this.operationUuid = operationUuid;
        this.status = status;
        this.setL7Title("exportbackup.cifs.finished.title");
        // getStatus(status) throws FeatureNotSupportedException for any status other than STOPPED,
        // FAILED or COMPLETED.
        this.setL7Description("exportbackup.cifs.finished.text", getStatus(status), getReason(reason));
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    // Returns the enum value, not the localized word used in the description.
    public ExportBackupConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    // Returns the reason exactly as passed, which may be null.
    public String getReason() {
        return reason;
    }
}
