/*
 * Builds a non-transient job event, id joex17, reporting that no transporter was found across AWS
 * regions for a job. Only the job is referenced: the title carries its id and name, the
 * description key takes no arguments, and no related ids are set.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "joex17", uuid = "8A9E9EEF3F75B77F013F768874EE0018", isTransient = false, supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class NoTransporterInAwsRegionsAlarm extends AbstractJobEvent {

    public NoTransporterInAwsRegionsAlarm(Job job) {
        setL7Title("notification.joex17.title", InventoryTypeService.toVid(job), job.getName());
        setL7Description("notification.joex17.text");

        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
