/*
 * Transient event, limited to WARNING or ERROR severity, raised when a BMR cannot be started. Its
 * description names the transporter, the target, and the host taken from the descriptor.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "43F6EAE2CBBD4D548DFC7EC386FB1158",
        id = "bmr10",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrEventError10 extends AbstractEvent {

    public BmrEventError10(Identifiable source, String transporterName, String targetName,
                           JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.cannot.started");
        // getHost(false) is read from the descriptor, so the descriptor must not be null. The two
        // names are passed through as given.
        setL7Description("notification.bmr10.text", transporterName, targetName, descriptor.getHost(false));
    }
}
