/*
 * Transient event, limited to WARNING or ERROR severity, reporting a failed BMR. Its description
 * gives the process, the source's name, and the source object and source disk taken from the
 * descriptor.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "41B112DF576F470BA6FC6174FA763BE8",
        id = "bmr13",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrEventError13 extends AbstractEvent {

    public BmrEventError13(Identifiable source, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.has.failed");
        // The argument order is process, source name, source object, source disk. Both source and
        // descriptor are dereferenced, so neither may be null.
        setL7Description("notification.bmr13.text", descriptor.getProcess(false), source.getName(),
                descriptor.getSourceObject(false), descriptor.getSourceDisk(false));
    }
}
