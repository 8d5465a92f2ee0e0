/*
 * Builds the job.removed event for a job. It keeps the job's vid and name as strings and exposes
 * them through getters, while the message names the job and its type.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "2C90488234A488C00134A488C0040000",
    id = "job.removed",
    isTransient = false)
public class JobRemovedEvent extends AbstractJobEvent {

    private String jobVid;
    private String jobName;

    public JobRemovedEvent(Job job, JobTypeDescriptor jobTypeDescriptor) {
        super();
        setJobInfo(EventJobInfo.create(job.getId()));
        // The vid and name are stored as strings. The event keeps no reference to the Job itself,
        // unlike the created and modified events.
        this.jobVid = InventoryTypeService.toVid(job);
        setL7Title("event.job.removed.title");
        setL7Description(
                "event.job.removed.text", job.getName(), jobTypeDescriptor.getJobTypeName(false));
        this.jobName = job.getName();
    }

    public String getJobVid() {
        return jobVid;
    }

    public String getJobName() {
        return jobName;
    }
}
