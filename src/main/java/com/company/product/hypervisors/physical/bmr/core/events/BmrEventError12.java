/*
 * Transient event, limited to WARNING or ERROR severity, reporting that a BMR has failed. Its
 * description names the transporter.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "75D863B06C7044E0A8BB5D2ACA4CC681",
        id = "bmr12",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrEventError12 extends AbstractEvent {

    public BmrEventError12(Identifiable source, String transporterName, JobTypeDescriptor descriptor) {
        // Uses the has-failed title shared with bmr13 to bmr15, not the cannot-started title used
        // by bmr1, bmr10 and bmr11.
        setL7Title("notification.bmr.has.failed");
        setL7Description("notification.bmr12.text", transporterName);
    }
}
