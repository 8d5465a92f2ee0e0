/*
 * Builds a job event that reports a problem about a kind of target object. The object is known
 * only by its type name, and that one string fills both the title and the description. Only the
 * job id is attached; no related object vids are set, since no inventory object is passed in.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * Persisted event with id error166, allowing only WARNING and ERROR severities.
 */
@EventObject(uuid = "8A8380814F172744014F174A00AA0009",
    id = "error166",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError166 extends AbstractJobEvent {
    /**
     * @param job job
     * @param targetTypeName type of target object
     * @param descriptor descriptor
     */
    public EventError166(Job job, String targetTypeName,  JobTypeDescriptor descriptor) {
        // The same targetTypeName feeds both localized texts, so a null or empty name reaches
        // both.
        setL7Title("notification.error166.title", targetTypeName);
        setL7Description("notification.error166.text", targetTypeName);
        setJobInfo(EventJobInfo.create(job.getId()));
    }
}
