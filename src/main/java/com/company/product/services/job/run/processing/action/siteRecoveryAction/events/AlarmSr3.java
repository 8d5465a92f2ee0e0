/*
 * Builds the persistent "sr3" job event about a source object and its replica. Both are recorded
 * as related vids, so the event is linked to each of them as well as to the job through its id.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "8A8380815354675B015311675B810001",
    id = "sr3",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class AlarmSr3 extends AbstractJobEvent {
    
    // The source, the replica and the job all have getName called on them, so none of them may be
    // null.
    public AlarmSr3(Job job, Identifiable source, Identifiable replica, String sourceTitle) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(
            InventoryTypeService.toVid(source),
            InventoryTypeService.toVid(replica)
        );
        
        // The title pairs the source's name with the sourceTitle the caller supplies. The
        // description instead names the replica, then gives the job's vid and name.
        setL7Title("notification.sr3.title",
            source.getName(),
            sourceTitle
        );
        
        setL7Description("notification.sr3.text",
            replica.getName(),
            InventoryTypeService.toVid(job),
            job.getName()
        );
    }
}
