/*
 * Transient event, limited to WARNING or ERROR severity, reporting a failed BMR for a named
 * target, on either the source side or the target side of the descriptor.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "0270DC5D498B42E6B8E7BBB84BCB4B27",
        id = "bmr14",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrEventError14 extends AbstractEvent {

    public BmrEventError14(String targetName, boolean isSource, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.has.failed");
        // isSource picks which side of the descriptor fills both the object and disk arguments.
        // true gives getSourceObject and getSourceDisk, and false gives getTargetObject and
        // getTargetDisk, so the two sides are never mixed.
        setL7Description("notification.bmr14.text", targetName,
                isSource ? descriptor.getSourceObject(false) : descriptor.getTargetObject(false),
                isSource ? descriptor.getSourceDisk(false) : descriptor.getTargetDisk(false));
    }
}
