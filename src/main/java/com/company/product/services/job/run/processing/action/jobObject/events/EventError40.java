/*
 * Builds a job event that ties a source VM to a backup target, either a backup repository or a
 * tape device, and records both inventory ids as related. Both constructors use the same title.
 * The description names the target, with separate texts for a repository, a tape drive and any
 * other tape device.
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
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

@EventObject(uuid = "8A9E9EF13D2302C7013D2302C7CC0000", id = "error40", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError40 extends AbstractJobEvent {

    public EventError40(Job job, Identifiable sourceVm, BackupRepository repo, JobTypeDescriptor type) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The VM id is recorded first and the repository id second. repo is dereferenced below, so
        // it must not be null.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repo));

        setL7Title("notification.error40.title", type.getName(true), sourceVm.getName(), type.getSourceObject(false));
        setL7Description("notification.error40.text", InventoryTypeService.toVid(repo), repo.getName());
    }

    // The overload is picked by the static type of the third argument: a TapeDevice reference
    // lands here, and a BackupRepository reference lands in the constructor above.
    public EventError40(Job job, Identifiable sourceVm, TapeDevice tapeDevice, JobTypeDescriptor type) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(tapeDevice));

        setL7Title("notification.error40.title", type.getName(true), sourceVm.getName(), type.getSourceObject(false));
        // A TapeDrive selects text2 and every other TapeDevice selects text3. Both texts receive
        // the device id and name.
        if (tapeDevice instanceof TapeDrive) {
            setL7Description("notification.error40.text2", InventoryTypeService.toVid(tapeDevice), tapeDevice.getName());
        } else {
            setL7Description("notification.error40.text3", InventoryTypeService.toVid(tapeDevice), tapeDevice.getName());
        }
    }
}
