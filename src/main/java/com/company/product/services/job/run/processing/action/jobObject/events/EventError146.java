/*
 * Records a job event that ties one source VM to a cluster. Both objects are linked as related
 * vids, the title names the job type and the VM, and the description names only the cluster.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380814F07F854014F098239A6001E",
             id = "error146",
             isTransient = false,
             supportedSeverities = {SEVERITY.WARNING, SEVERITY.ERROR})
public class EventError146 extends AbstractJobEvent {
    // All four arguments are dereferenced, so none may be null. The cluster's name is the only
    // description argument, while sourceVm fills the title.
    public EventError146(final Job job, final Identifiable sourceVm, final Identifiable cluster, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(cluster));

        setL7Title("notification.error146.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error146.text", cluster.getName());
    }
}
