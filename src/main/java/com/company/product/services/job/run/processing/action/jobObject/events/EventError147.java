/*
 * Creates the error147 job event for one source VM and adds the VM verification type to its
 * description. The job id becomes the event's job info, the VM is the only related vid, and the
 * title takes the job type name and the VM name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

@EventObject(uuid = "2C90942250EC00D90150EC00D95B0000",
             id = "error147",
             isTransient = false,
             supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError147 extends AbstractJobEvent {
    public EventError147(final Job job,
                         final Identifiable sourceVm,
                         final JobTypeDescriptor descriptor,
                         final JobOptions.VM_VERIFICATION_TYPE vmVerificationType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        setL7Title("notification.error147.title", descriptor.getName(true), sourceVm.getName());
        // The enum value is not passed raw. JobUtils first turns it into display text, so the
        // description argument is that text rather than the constant's name.
        setL7Description("notification.error147.text", JobUtils.getVmVerificationTypeDisplayText(vmVerificationType));
    }
}
