/*
 * Transient event, limited to WARNING or ERROR severity, reporting a failed BMR tied to a backup
 * repository. It names the repository's transporter host, the repository and the repository's
 * path.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

@EventObject(uuid = "0023AB3A6C3348C09B58D6C813BD95C5",
        id = "bmr15",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class BmrEventError15 extends AbstractEvent {

    public BmrEventError15(Identifiable source, BackupRepository repository, JobTypeDescriptor descriptor) {
        setL7Title("notification.bmr.has.failed");
        // Reaches through repository.getTransporterHost(), so both the repository and its
        // transporter host must be non-null, or construction throws NullPointerException.
        setL7Description("notification.bmr15.text", repository.getTransporterHost().getName(), repository.getName(),
                repository.getPath());
    }
}
