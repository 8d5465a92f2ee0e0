/*
 * Event for a support bundle that failed to send, carrying the file name and the
 * prettyBytes-rendered size in its localized description; it is non-transient and accepts info,
 * warning and error severities, while the sent event accepts only info.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "40287D8159F5909D0159F5909D950000",
        id = "support.bundle.sending.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class SupportBundleSendingFailedEvent extends AbstractEvent {

    public SupportBundleSendingFailedEvent(String filename, Long size) {
        setL7Title("event.support.bundle.sending.failed.title");
        setL7Description("event.support.bundle.sending.failed.text", filename, RenderingUtils.prettyBytes(size));
    }
}
