/*
 * Defines a transient cannot-start notification with id bmr7, allowed at warning or error
 * severity. Unlike the other repository-based cannot-start events, it also reports the repository
 * path and the name of its transporter host.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

//--- 7
@EventObject(
uuid = "B3A0846D3BD54E708D3D51D592846428",
id = "bmr7",
supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR},
isTransient = true
)
public class BmrEventError7 extends AbstractEvent
{
    public BmrEventError7(Identifiable eventSource,
            BackupRepository eventData,
            JobTypeDescriptor jobTypeDescriptor)
    {
        this.setL7Title("notification.bmr.cannot.started");
        // The three arguments are the repository name, its path and the transporter host name. A
        // null eventData, or a null result from getTransporterHost(), throws NullPointerException.
        this.setL7Description("notification.bmr7.text",
                eventData.getName(),
                eventData.getPath(),
                eventData.getTransporterHost().getName());
    }
}
