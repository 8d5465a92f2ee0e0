/*
 * Builds the joex11 job event, which ties a job, its source object and a transporter host to
 * either a backup repository or a tape cartridge. Both constructors do the same steps in the same
 * order. They attach the job id, link the three objects through toVid, and then set a title and a
 * description from message keys with arguments. The title key is shared by both constructors, and
 * only the description key and the storage object change between them.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The annotation lists all four severities and sets isTransient to false.
 */
@EventObject(id="joex11", uuid="8A9E9ED439E3765D0139E3784DC40001", supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}, isTransient = false)
public class BackupRepositoryTransporterNotAvailableAlarm extends AbstractJobEvent {
    // Each argument is dereferenced, either by getName or getId or by a descriptor getter, so
    // passing null for any of them throws NullPointerException.
    public BackupRepositoryTransporterNotAvailableAlarm(final Job job, final BackupRepository br, final TransporterHost transporterHost, final Identifiable source, final JobTypeDescriptor descriptor){
        super();
        
        this.setJobInfo(EventJobInfo.create(job.getId()));
        // Related vids are passed in the order source, repository, transporter host.
        this.setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(br), InventoryTypeService.toVid(transporterHost));
        this.setL7Title("notification.joex11.title", descriptor.getName(true), source.getName(), descriptor.getSourceObject(false));
        // Description arguments come as vid-then-name pairs: transporter host, repository, then
        // the job itself.
        this.setL7Description("notification.joex11.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), InventoryTypeService.toVid(br), br.getName(), InventoryTypeService.toVid(job), job.getName());
    }
    
    // Follows the same steps as the repository constructor, with the tape cartridge taking the
    // repository's place in the related vids and the description.
    public BackupRepositoryTransporterNotAvailableAlarm(final Job job, final TapeCartridge tapeCartridge, final TransporterHost transporterHost, final Identifiable source, final JobTypeDescriptor descriptor){
        super();
        
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(tapeCartridge), InventoryTypeService.toVid(transporterHost));
        this.setL7Title("notification.joex11.title", descriptor.getName(true), source.getName(), descriptor.getSourceObject(false));
        // Only the description key differs here, so both variants render under the same
        // notification.joex11.title.
        this.setL7Description("notification.tape.joex11.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), InventoryTypeService.toVid(tapeCartridge), tapeCartridge.getName(), InventoryTypeService.toVid(job), job.getName());
    }
}
