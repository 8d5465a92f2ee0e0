/*
 * Persistent event for a completed installer download. It keeps the product version, and its
 * description is built from that version and the time spent, formatted with
 * RenderingUtils.prettySeconds.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "8DC1A611DA64449DB24C432B04E5F860",
        id = "autoupdate.download.installer.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class DownloadInstallerFinishedEvent extends AbstractEvent {
    private String productVersion;

    public DownloadInstallerFinishedEvent(String productVersion, int secondsSpent) {
        this.productVersion = productVersion;
        setL7Title("autoupdate.event.download.installer.finished.title");
        // secondsSpent is used only for this text and is not stored, so unlike productVersion it
        // has no getter.
        setL7Description("autoupdate.event.download.installer.finished.text",
                productVersion, RenderingUtils.prettySeconds(secondsSpent));
    }

    public String getProductVersion() {
        return productVersion;
    }
}
