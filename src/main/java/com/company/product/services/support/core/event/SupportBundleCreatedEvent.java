/*
 * Event for a support bundle that was created, whose description key takes the file name and the
 * size as rendered by RenderingUtils.prettyBytes; the annotation marks it non-transient and limits
 * it to info severity.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(
        uuid = "8A9E9ED537B424180137B42418B30000",
        id = "support.bundle.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class SupportBundleCreatedEvent extends AbstractEvent {

    public SupportBundleCreatedEvent(String filename, Long size) {
        setL7Title("event.support.bundle.created.title");
        setL7Description("event.support.bundle.created.text1", filename, RenderingUtils.prettyBytes(size));
    }
}
