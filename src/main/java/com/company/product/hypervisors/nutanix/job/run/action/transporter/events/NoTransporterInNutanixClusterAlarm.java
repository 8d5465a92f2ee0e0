/*
 * Non-transient job event with id joex52 that supports debug, error, info and warning severities.
 * It is built from a job, one source object, one cluster and a job type descriptor. Its localized
 * title and description are filled from those objects, and the event is linked both to the job and
 * to the source object.
 */
package com.company.product.hypervisors.nutanix.job.run.action.transporter.events;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
  id = "joex52",
  uuid = "8A9E9EEF3F75B74F013F7688744E0G37",
  isTransient = false,
  supportedSeverities = {
    PlatformEventConstants.SEVERITY.DEBUG,
    PlatformEventConstants.SEVERITY.ERROR,
    PlatformEventConstants.SEVERITY.INFO,
    PlatformEventConstants.SEVERITY.WARNING
  }
)
public class NoTransporterInNutanixClusterAlarm extends AbstractJobEvent {

  // The title arguments are the job type name and the source object name. The description
  // arguments are, in order, the cluster name, the job type name, the job vid and the job name.
  // They are passed positionally to the joex52 keys, so reordering them changes the rendered text.
  public NoTransporterInNutanixClusterAlarm(Job job, Identifiable sourceObject, 
      NutanixCluster cluster, JobTypeDescriptor descriptor) {
    super();
    this.setL7Title("notification.joex52.title", descriptor.getName(true), sourceObject.getName());
    this.setL7Description("notification.joex52.text", cluster.getName(), descriptor.getName(true),
        InventoryTypeService.toVid(job), job.getName());
    this.setJobInfo(EventJobInfo.create(job.getId()));
    this.setRelatedVids(InventoryTypeService.toVid(sourceObject));
  }

}
