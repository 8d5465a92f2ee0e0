/*
 * Read-only view of the job context an event is raised for: the job, its execution and source
 * object, the hypervisor type, source and target identifiers and names, the job activity and the
 * transporters on both ends. Implementations must supply every getter except the restriction,
 * which has a default.
 */
package com.company.product.services.plugin.core.integration.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public interface EventParameters {

    Job getJob();
    SourceObject getSourceObject();
    JobExecution getJobExecution();
    CommonConstants.HvType getHvType();
    String getSourceVid();
    String getTargetVid();
    String getTargetCurrentName();
    String getTargetName();
    String getResolvedTargetName();
    String getTargetStorageVid();
    String getTargetLuVid();
    EventConstants.ACTIVITY getJobActivity();
    TransporterHost getSourceTransporter();
    TransporterHost getTargetTransporter();

    /**
     * Callers must treat a null result as meaning no restriction applies. Implementations override
     * this to supply one.
     */
    default JobEventRestriction getJobEventRestriction() {
        return null; // no restrictions
    }
}
