/*
 * Builds a non-transient job event, id joex13, reporting that no suitable transporter was found in
 * an AWS region for a source object. The constructor sets a title with the job-type name and
 * source object, and a description with only the region name. It then sets the job link and two
 * related ids.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(id = "joex13", uuid = "8A9E9EEF3F75B77F013F768874EE0207", isTransient = false, supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class NoAppropriateTransporterInAwsRegionAlarm extends AbstractJobEvent {

    // job, sourceObject, region and descriptor are each dereferenced, so a null argument throws
    // NullPointerException.
    public NoAppropriateTransporterInAwsRegionAlarm(Job job, Identifiable sourceObject, Region region, JobTypeDescriptor descriptor) {
        setL7Title("notification.joex13.title", descriptor.getName(true), sourceObject.getName());
        setL7Description("notification.joex13.text", region.getName());
        setJobInfo(EventJobInfo.create(job.getId()));

        // The region itself is recorded as a related id next to the source object.
        setRelatedVids(InventoryTypeService.toVid(sourceObject), InventoryTypeService.toVid(region));
    }
}
