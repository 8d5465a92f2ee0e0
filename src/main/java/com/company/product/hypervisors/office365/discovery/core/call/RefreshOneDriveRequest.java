/*
 * Pairs one OneDrive with the stop listener for its refresh. Both are set once in the constructor
 * and, unlike the mailbox request, no AsyncSupportedRequest base is involved.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.services.core.progress.StopListener;

public class RefreshOneDriveRequest {
    private OneDrive oneDrive;
    private StopListener stopListener;

    public RefreshOneDriveRequest(OneDrive oneDrive, StopListener stopListener) {
        this.oneDrive = oneDrive;
        this.stopListener = stopListener;
    }

    public OneDrive getOneDrive() {
        return oneDrive;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
