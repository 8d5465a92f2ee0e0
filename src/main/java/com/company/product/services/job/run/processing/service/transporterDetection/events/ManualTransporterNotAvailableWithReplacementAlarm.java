/*
 * Builds a non-transient job event, id joex4, saying a manually set transporter host is not
 * available and naming a replacement transporter host. The constructor derives the source parent's
 * description and type name and links the job. It then records both transporters as related ids
 * and fills the localized title and description.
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

@EventObject(id = "joex4", uuid = "8A9E9ECB39C3E49D0139C3F1B9701092", isTransient = false, supportedSeverities = {SEVERITY.DEBUG, SEVERITY.ERROR, SEVERITY.INFO, SEVERITY.WARNING})
public class ManualTransporterNotAvailableWithReplacementAlarm extends AbstractJobEvent {

    // job, transporterHost and replacementTransporterHost are dereferenced, so a null for any of
    // them throws NullPointerException.
    public ManualTransporterNotAvailableWithReplacementAlarm(Job job,
                                                             @N SiteRecoveryAction siteRecoveryAction,
                                                             Identifiable transporterHost,
                                                             Identifiable replacementTransporterHost) {
        String sourceParentDescription = getSourceParentDescription(job, siteRecoveryAction);
        String sourceParentTypeName = getSourceParentTypeName(job, siteRecoveryAction);

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(transporterHost), InventoryTypeService.toVid(replacementTransporterHost));
        // The title mentions only the original transporter; the replacement appears in the
        // description alone.
        setL7Title("notification.joex4.title", InventoryTypeService.toVid(transporterHost), transporterHost.getName());
        // The arguments are positional for the message key: original id and name, source-parent
        // description, replacement id and name, then the source-parent type name.
        setL7Description("notification.joex4.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(),
                sourceParentDescription, InventoryTypeService.toVid(replacementTransporterHost), replacementTransporterHost.getName(), sourceParentTypeName);
    }
}
