/*
 * Builds the non-transient error291 job event, flagged unique, with warning or error severity, for
 * a job object. It sets the usual title, description, job id and related inventory id. It also
 * implements ParameterAware to expose a pair of values: the caller's id as the left parameter and
 * the job-execution resource type id as the fixed right parameter.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "369F5F67A4A44F4A868285B38ED7D8FB", id = "error291", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError291 extends AbstractJobEvent implements ParameterAware {
      // Set only from the constructor's id argument and returned unchanged by getLParam; it is
      // null when the caller passes null.
      private Long lParam;
      /** Fixed type - TYPE.JOB_EXECUTION. */
      private static Long rParam = ResourceConstants.TYPE.JOB_EXECUTION.getTypeUuid();

      public EventError291(Job job, Identifiable jobObject, Long id, JobTypeDescriptor jobTypeDescriptor) {
            setL7Title("notification.error291.title", jobObject.getName(), jobTypeDescriptor.getSourceObject(false));
            setL7Description("notification.error291.text");
            setJobInfo(EventJobInfo.create(job.getId()));
            setRelatedVids(InventoryTypeService.toVid(jobObject));
            lParam = id;
      }

      public Long getLParam() { return lParam; }

      public Long getRParam() { return rParam; }
}
