/*
 * Emits the error155 job event for a source VM and the backup repository involved, with the
 * annotation setting isCritical. The VM and the repository are both linked as related vids. The
 * description names the repository and a support email taken from the branding resolver.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C90943A58E5A89B0158E5A89BFD0000",
             id = "error155",
             isTransient = false,
             isCritical = true,
             supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError155 extends AbstractJobEvent {
    // The support address is fetched from brandingResolver at construction time, so the stored
    // argument is whatever the resolver returns at that moment. All five parameters are
    // dereferenced and must be non-null.
    public EventError155(final Job job, final Identifiable sourceVm, final BackupRepository br, final BrandingResolver brandingResolver, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(br));

        setL7Title("notification.error155.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error155.text", br.getName(), brandingResolver.getProductSupportEmail());
    }
}
