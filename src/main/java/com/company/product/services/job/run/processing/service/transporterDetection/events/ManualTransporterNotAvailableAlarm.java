/*
 * Builds a non-transient job event, id joex3, saying a manually set transporter host is not
 * available. The constructor first computes the source parent's description and type name from the
 * job and siteRecoveryAction. It then links the job, records the transporter as the only related
 * id, and fills the localized title and description.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

@EventObject(id = "joex3", uuid = "8A9E9ECB39C3E49D0139C3F1B9700002", isTransient = false, supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class ManualTransporterNotAvailableAlarm extends AbstractJobEvent {

    // job and transporterHost are dereferenced, so a null for either throws NullPointerException.
    public ManualTransporterNotAvailableAlarm(Job job, @N SiteRecoveryAction siteRecoveryAction, Identifiable transporterHost) {
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        String sourceParentTypeName = getSourceParentTypeName(job, siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(transporterHost));
        // The title names only the transporter; the source-parent text appears in the description
        // alone.
        setL7Title("notification.joex3.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName());
        setL7Description("notification.joex3.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), sourceParentDescription, sourceParentTypeName);
    }
}
