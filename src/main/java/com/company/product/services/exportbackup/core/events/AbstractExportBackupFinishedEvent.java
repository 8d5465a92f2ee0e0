/*
 * Shared base for the export-finished events, turning an operation status into the localized word
 * that each subclass puts into its event description. The subclasses call getStatus from their
 * constructors before the description is built.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.i18n.Lang;

public abstract class AbstractExportBackupFinishedEvent extends AbstractEvent {
    /**
     * Picks a message key for STOPPED, FAILED or COMPLETED and resolves it through Lang.get. For
     * example, FAILED becomes the text stored under exportbackup.finished.status.failed.
     */
    protected String getStatus(ExportBackupConstants.OPERATION_STATUS status) {
        String keyStatus;
        switch (status) {
            case STOPPED:
                keyStatus = "exportbackup.finished.status.stopped";
                break;
            case FAILED:
                keyStatus = "exportbackup.finished.status.failed";
                break;
            case COMPLETED:
                keyStatus = "exportbackup.finished.status.completed";
                break;
            default:
                // Any other status value throws FeatureNotSupportedException, which aborts the
                // constructor of the subclass that called this.
                throw new FeatureNotSupportedException();
        }
        return Lang.get(keyStatus);
    }
}
