/*
 * Holds a SharePoint item and the stop listener for refreshing it, fixed at construction with no
 * setters and no AsyncSupportedRequest base; null arguments are stored as given.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.services.core.progress.StopListener;

public class RefreshSharePointRequest {
    private SharePoint sharePoint;
    private StopListener stopListener;

    public RefreshSharePointRequest(SharePoint sharePoint, StopListener stopListener) {
        this.sharePoint = sharePoint;
        this.stopListener = stopListener;
    }

    public SharePoint getSharePoint() {
        return sharePoint;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
