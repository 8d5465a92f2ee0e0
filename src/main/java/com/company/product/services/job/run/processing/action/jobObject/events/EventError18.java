/*
 * Creates the error18 job event for a source VM, with a free-text reason and a link passed into
 * the description. The job id, the VM's vid and the error18 title are set first. A blank reason is
 * swapped for the localized common.na text before the description is built.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import org.apache.commons.lang3.StringUtils;

@EventObject(uuid = "8A8380814F02783E014F02783EEA0000",
        id = "error18",
        isTransient = false,
        supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError18 extends AbstractJobEvent {
    public EventError18(final Job job, final Identifiable sourceVm, final String reason, final String learnMoreLink, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));

        String msg = reason;
        // isBlank treats null, empty and whitespace-only strings the same way, so a reason of "  "
        // also becomes the common.na text.
        if (StringUtils.isBlank(msg)) {
            msg = Lang.get("common.na");
        }

        setL7Title("notification.error18.title", descriptor.getName(true), sourceVm.getName(), descriptor.getSourceObject(false));

        // learnMoreLink is passed through as given, including when it is null.
        setL7Description("notification.error18.text", descriptor.getProcess(false), sourceVm.getName(), descriptor.getSourceObject(false),
                msg, learnMoreLink);
    }
}
