/*
 * Builds the error9 job event for a source item and the backup object it targets. The repository
 * is read from that backup object instead of being passed in. The job id becomes the job info, and
 * the vids of the item and the backup object are related. The texts name the item, the source
 * object, the backup object, the repository and the job type.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F02783E014F03E79F450008", id = "error9", isTransient = false, supportedSeverities =
{
        PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class EventError9 extends AbstractJobEvent
{
    public EventError9( Job job, Identifiable sourceItem, BackupObject targetBackupObject, JobTypeDescriptor jobTypeDescriptor )
    {
        // targetBackupObject is dereferenced first, so a null one fails before any event field is
        // set.
        BackupRepository br = targetBackupObject.getRepository();
        setJobInfo( EventJobInfo.create(
        			job.getId() ) );
        setRelatedVids( InventoryTypeService.toVid( sourceItem ),
                InventoryTypeService.toVid( targetBackupObject ) );
        setL7Title( "notification.error9.title", sourceItem.getName(),
                jobTypeDescriptor.getSourceObject(
                        false ) );
        // The repository's vid appears in the description but is not related. The job type name
        // comes last here, through getName(false) rather than getName(true).
        setL7Description( "notification.error9.text", targetBackupObject.getName(),
                InventoryTypeService.toVid( br ),
                br.getName(), jobTypeDescriptor.getName(
                        false ) );
    }
}
