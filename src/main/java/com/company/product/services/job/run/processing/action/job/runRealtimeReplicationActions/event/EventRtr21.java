/*
 * Persistent job-scoped error event tied to a job, a VM and a transporter, supporting info, error
 * and warning severities.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "C0A70FEEFEBF22EDBE560242AC120002", id = "error.rtr21", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr21 extends AbstractJobEvent {
  private Long jobId;
  private String jobName;

  // job and transporterHost must not be null: the job's id sets the event's job info and is kept
  // with its name for the getters below, and the transporter's name fills the description. A null
  // VM name shows as localized common.na in the title.
  public EventRtr21(Job job, String vmName, TransporterHost transporterHost) {
    setJobInfo(EventJobInfo.create(job.getId()));
    jobId = job.getId();
    jobName = job.getName();
    setL7Title("vmware.event.real.time.replication.rtr21.title", vmName != null ? vmName : Lang.get("common.na"));
    setL7Description("vmware.event.real.time.replication.rtr21.text", transporterHost.getName());
  }

  // Returns the id copied from the job at construction, the same id used for the event's job info.
  public Long getJobId() {
    return jobId;
  }

  public String getJobName() {
    return jobName;
  }
}
