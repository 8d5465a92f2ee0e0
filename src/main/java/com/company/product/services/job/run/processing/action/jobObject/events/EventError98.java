/*
 * Builds the error98 job event for a source VM and a backup repository. The job id becomes the job
 * info, and the vids of the VM and the repository are related. The title carries the job type
 * name, the VM name and the source object, and the description names the repository by vid and
 * name.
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

@EventObject(uuid = "8A8380814F02783E014F03BB6B480003", id = "error98", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError98 extends AbstractJobEvent
{
    public EventError98( Job job, Identifiable sourceVm, BackupRepository br, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ),
                InventoryTypeService.toVid( br ) );
        setL7Title( "notification.error98.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName(), jobTypeDescriptor.getSourceObject(
                        false ) );
        // Compared with error99, which takes the same arguments, the repository path is left out
        // here.
        setL7Description( "notification.error98.text", InventoryTypeService.toVid( br ),
                br.getName() );
    }
}
