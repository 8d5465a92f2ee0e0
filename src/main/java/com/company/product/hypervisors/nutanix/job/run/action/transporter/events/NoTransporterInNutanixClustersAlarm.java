/*
 * Non-transient job event with id joex51 that carries only the job, unlike the per-cluster
 * variant. Its title is filled from the job vid and name, its description key takes no arguments,
 * and it sets no related vids.
 */
package com.company.product.hypervisors.nutanix.job.run.action.transporter.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
  id = "joex51",
  uuid = "8A9E9EEF3F75B77F01367688746E08A1",
  isTransient = false,
  supportedSeverities = {
    PlatformEventConstants.SEVERITY.DEBUG,
    PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.WARNING
  }
)
public class NoTransporterInNutanixClustersAlarm extends AbstractJobEvent {

  // The job must not be null, because its vid, name and id are all read here; the id links the
  // event to that job.
  public NoTransporterInNutanixClustersAlarm(Job job) {
    super();
    this.setL7Title("notification.joex51.title",
        InventoryTypeService.toVid(job), job.getName());
    this.setL7Description("notification.joex51.text");
    this.setJobInfo(EventJobInfo.create(job.getId()));
  }

}
