/*
 * Reports a failed job run. It links the event to the job and the execution, and keeps the ids,
 * the job name and the reason in fields for the getters. Its description carries the job name, the
 * elapsed time and the job type name.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C9050823360176301336026F4850002",
        id = "je.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO})
public class JobExecutionFailedEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    private String reason;
    private String jobName;

    public JobExecutionFailedEvent(Job job, String reason, int secondsSpent, Long jobExecutionId, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();
        // A null reason is replaced with the common.reason.logs text before it is stored; the
        // reason is kept for getReason and not passed into the description.
        this.reason = (reason != null ? reason : Lang.get("common.reason.logs", new Object[0]));
        setL7Title("event.je.failed.title");
        // secondsSpent is scaled to milliseconds for prettyMilliseconds; e.g. 90 seconds becomes
        // 90000 milliseconds.
        setL7Description("event.je.failed.text", job.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000),
                descriptor.getJobTypeName(false));
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public String getReason() {
        return reason;
    }

    public String getJobName() {
        return jobName;
    }
}
