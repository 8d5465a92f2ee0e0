/*
 * Builds a critical job event about a job object and a backup repository. The description shows a
 * license limit as readable bytes, a link to the repository and the repository's name. The
 * constructor does all the work, and the extra reclaim and learn-more sentences are only filled in
 * for forever-incremental repositories.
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
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D60001",
        id = "error27",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError27 extends AbstractJobEvent {

    public EventError27(final Job job, final Identifiable jobObject, final BackupRepository backupRepository,
            final long licenseLimit, final JobTypeDescriptor descriptor) {
        // Both strings start empty, so the description always gets five arguments. For any storage
        // type other than forever incremental, the two trailing placeholders render as empty text.
        String runSpaceReclaimString = "";
        String learMoreString = "";

        // The storage type is read from the repository and compared with equals on the returned
        // value, so neither may be null here.
        if (backupRepository.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)) {
            runSpaceReclaimString = Lang.get("notification.error27.text.run.space.reclaim");
            learMoreString = Lang.get("notification.error22.text.run.space.learn.more");
        }

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(jobObject), InventoryTypeService.toVid(backupRepository));
        setL7Title("notification.error27.title", descriptor.getName(true), jobObject.getName(), descriptor.getSourceObject(false));
        // licenseLimit is a raw byte count that RenderingUtils.prettyBytes turns into display text
        // before it is substituted.
        setL7Description("notification.error27.text", RenderingUtils.prettyBytes(licenseLimit),
                InventoryTypeService.toVid(backupRepository), backupRepository.getName(), runSpaceReclaimString, learMoreString);
    }
}
