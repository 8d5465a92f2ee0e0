/*
 * Event for a support bundle that was sent, built like the sending-failed event with its own title
 * and text keys and the same file name and prettyBytes size arguments; it is non-transient with
 * info as its only severity.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "40287D8159E0B62C0159E0B62C290000",
        id = "support.bundle.sent",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class SupportBundleSentEvent extends AbstractEvent {

    public SupportBundleSentEvent(String filename, Long size) {
        setL7Title("event.support.bundle.sent.title");
        setL7Description("event.support.bundle.sent.text", filename, RenderingUtils.prettyBytes(size));
    }
}
