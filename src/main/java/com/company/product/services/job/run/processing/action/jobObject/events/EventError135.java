/*
 * Builds a non-transient job event about a source VM and a backup repository, and its annotation
 * is the only one here flagged isCritical. The description can carry two extra strings that depend
 * on the repository's data storage type. These strings are resolved through Lang.get before the
 * message is set, while the title and description are passed as keys with arguments.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A8380814F02783E014F03BD78870006",
        id = "error135",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError135 extends AbstractJobEvent {

	public EventError135(final Job job, final Identifiable sourceVm, final BackupRepository repository, final JobTypeDescriptor descriptor) {

        // Space reclaim hints are only shown for forever-incremental repositories.
        String runSpaceReclaimString = "";
        String learnMoreString = "";

        // getDataStorageType() must not return null, because equals is called on its result. Any
        // type other than FOREVER_INCREMENTAL leaves both strings at their initial values.
        if (repository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)){
            runSpaceReclaimString = Lang.get("notification.error135.text.run.space.reclaim");
            learnMoreString = Lang.get("notification.error135.text.run.space.reclaim.learn.more");
        }

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(repository));
        setL7Title("notification.error135.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));
        // The two extra strings are always passed as the third and fourth arguments. The template
        // therefore gets the same argument count whichever branch ran.
        setL7Description("notification.error135.text", InventoryTypeService.toVid(repository), repository.getName(),
                runSpaceReclaimString, learnMoreString);

	}
}
