/*
 * Builds the error8 job event for a source VM together with a backup repository. The constructor
 * records the job id and relates the vids of the VM and the repository. The title holds the job
 * type name, the VM name and the source object. The description names the repository by vid, name
 * and path, then its transporter host by vid and name.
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

@EventObject(
        uuid = "8A8380814F0CC378014F0CEC8840000A",
        id = "error8",
        isTransient = false,
        supportedSeverities =
        {
                PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
        } )
public class EventError8 extends AbstractJobEvent
{
    public EventError8( Job job, Identifiable sourceVm, BackupRepository br, JobTypeDescriptor jobTypeDescriptor )
    {
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        // The transporter host appears in the description but is not among the related vids; only
        // the VM and the repository are.
        setRelatedVids( InventoryTypeService.toVid( sourceVm ),
                InventoryTypeService.toVid( br ) );
        setL7Title( "notification.error8.title", jobTypeDescriptor.getName(
                true ), sourceVm.getName(), jobTypeDescriptor.getSourceObject(
                        false ) );
        // If br.getTransporterHost() returns null, the getName() call on it throws
        // NullPointerException after the title is already set.
        setL7Description( "notification.error8.text",
                InventoryTypeService.toVid( br ), br.getName(),
                br.getPath(),
                InventoryTypeService.toVid(
                        br.getTransporterHost() ),
                br.getTransporterHost().getName() );
    }
}
