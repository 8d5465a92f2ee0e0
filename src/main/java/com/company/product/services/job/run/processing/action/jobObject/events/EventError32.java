/*
 * Builds a warning-or-error job event whose description names a VM and either the source or target
 * object wording, depending on the job's type. The constructor picks that wording first and then
 * sets job info, the related vid and the localized texts.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F085418780005",
        id = "error32",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError32 extends AbstractJobEvent {

    public EventError32(final Job job, final Identifiable jobObject, final String vmName, final JobTypeDescriptor descriptor) {
        // obj is assigned on both switch paths, so the compiler sees it as definitely assigned
        // before its use in the description.
        String obj;

        // Backup jobs name the source object, all other job types the target object
        switch (job.getType()) {
            case BACKUP:
                obj = descriptor.getSourceObject(false);
                break;
            // For example, a job of type BACKUP gets getSourceObject(false), and any other type,
            // including ones added later, falls through to getTargetObject(false). A null type
            // would throw from the switch before anything is set.
            default:
                obj = descriptor.getTargetObject(false);
        }

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(jobObject));
        setL7Title("notification.error32.title", descriptor.getName(true), jobObject.getName());
        // vmName is shown exactly as passed and is placed before the chosen object wording.
        setL7Description("notification.error32.text", vmName, obj);
    }
}
