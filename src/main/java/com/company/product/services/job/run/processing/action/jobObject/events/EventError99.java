/*
 * Builds the error99 job event for a source VM and a backup repository. It records the job id and
 * relates the vids of the VM and the repository. The title holds the job type name, the VM name
 * and the source object, and the description gives the repository's vid, name and path.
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

@EventObject(uuid = "8A8380814F0CC378014F0CF251B8000B", id = "error99", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError99 extends AbstractJobEvent
{
    public EventError99( Job job, Identifiable sourceVm, BackupRepository br, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceVm ),
                InventoryTypeService.toVid( br ) );
        setL7Title( "notification.error99.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName(), jobTypeDescriptor.getSourceObject(
                        false ) );
        // br is dereferenced three times here, after the title is set; getPath() is the value that
        // error98 leaves out.
        setL7Description( "notification.error99.text", InventoryTypeService.toVid( br ),
                br.getName(), br.getPath() );
    }
}
