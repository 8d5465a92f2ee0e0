/*
 * Builds a non-transient job event for a source VM. Its description names a VM verification type
 * and the integration software passed in by the caller.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

@EventObject(
        uuid = "2C90943C51E35A410151E35A41CC0000",
        id = "error144",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)

public class EventError144 extends AbstractJobEvent {

    // The parameter order differs from the other events here. The software name comes second,
    // before sourceVm, and the verification type comes last.
    public EventError144(final Job job, final String integrationSoftwareName, final Identifiable sourceVm, final JobTypeDescriptor descriptor, final JobOptions.VM_VERIFICATION_TYPE vmVerificationType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.error144.title", descriptor.getName(true), sourceVm.getName());
        // The enum is turned into text with JobUtils.getVmVerificationTypeDisplayText. The
        // description arguments are that text, the VM name and the software name, in that order.
        setL7Description("notification.error144.text",
                JobUtils.getVmVerificationTypeDisplayText(vmVerificationType), sourceVm.getName(), integrationSoftwareName);
    }

}
