/*
 * Builds a non-transient job event about a VM and a transporter host. The job's id and name are
 * copied at construction so they stay readable through the getters. Both text placeholders fall
 * back to the localized common.na text when their argument is null.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "59804A20FEBF11EDBE560242AC120005", id = "error.rtrf5", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventRtrf5 extends AbstractJobEvent {

    private Long jobId;
    private String jobName;

    // job must be non-null because its id and name are read immediately, whereas vmName and
    // transporterHost may be null.
    public EventRtrf5(Job job, String vmName, TransporterHost transporterHost) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // The id is kept here as well as in the job info, so getJobId works without going through
        // that info object.
        this.jobId = job.getId();
        this.jobName = job.getName();
        setL7Title("vmware.event.real.time.replication.rtrf5.title",
                vmName != null ? vmName : Lang.get("common.na"));
        // Only the host's name is used; a null host gives the common.na text rather than calling
        // getName on null.
        setL7Description("vmware.event.real.time.replication.rtrf5.text",
                transporterHost != null ? transporterHost.getName() : Lang.get("common.na"));
    }

    public Long getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

}
