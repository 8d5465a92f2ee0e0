/*
 * Transient event raised when a BMR cannot be started. It has the shared cannot-started title and
 * a description that names only the transporter.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "04E5ED51AF4145A196468CE18286853A",
        id = "bmr11",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class BmrEventError11 extends AbstractEvent {

    public BmrEventError11(Identifiable source, String transporterName, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.cannot.started");
        // The only description argument is the transporter name, passed as given. Unlike
        // BmrEventError10, this event reads nothing from the descriptor.
        setL7Description("notification.bmr11.text", transporterName);
    }
}
