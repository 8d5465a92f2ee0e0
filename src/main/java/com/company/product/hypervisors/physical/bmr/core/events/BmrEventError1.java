/*
 * Transient event raised when a BMR cannot be started. It uses the shared cannot-started title,
 * and its description names the transporter host and the backup repository.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "2C72DBB8E1494F2581CD08E7B0054ED7",
        id = "bmr1",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class BmrEventError1 extends AbstractEvent {

    public BmrEventError1(BackupRepository br, TransporterHost transporterHost, Identifiable source,
                          JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.cannot.started");
        // The description arguments are the transporter host's name followed by the repository's
        // name. Both objects are dereferenced here, so neither may be null.
        setL7Description("notification.bmr1.text", transporterHost.getName(), br.getName());
    }
}
