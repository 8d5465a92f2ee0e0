/*
 * Builds the persistent "sr4" job event for a site recovery action, with the action's one-based
 * number and name in both texts. The verdicts list is carried in two forms: it is kept on the
 * event's verdicts field, and it is serialized together with the job type's source object into
 * UTF-8 bytes stored as custom info.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

@EventObject(
    uuid = "55B8B840A69011E898D0529269FB1459",
    id = AlarmSr4.SR_4,
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class AlarmSr4 extends AbstractSiteRecoveryMoreLinkEvent {
    
    // Public constant so the annotation id and any code that refers to this event by id share one
    // string. An annotation attribute needs a compile-time constant like this.
    public static final String SR_4 = "sr4";
    
    public AlarmSr4(Job job, SiteRecoveryAction srAction, List<RunSiteRecoveryActionResponse.Verdict> verdicts, JobTypeDescriptor jobTypeDescriptor) {
        // The zero-based position becomes a one-based number, so position 2 appears as action 3.
        int actionPosition = srAction.getPosition() + 1;
        
        setJobInfo(EventJobInfo.create(job.getId()));
        
        setL7Title("notification.sr4.title",
            actionPosition,
            SiteRecoveryActionUtils.getActionName(srAction.getType())
        );
        
        setL7Description("notification.sr4.text",
            actionPosition,
            SiteRecoveryActionUtils.getActionName(srAction.getType()),
            InventoryTypeService.toVid(job),
            job.getName(),
            jobTypeDescriptor.getSourceObject(false)
        );
        
        //set serialized verdicts as byte[]
        this.verdicts = verdicts;
        // The descriptor is asked twice, with different flags. getSourceObject(false) fills the
        // description text, while getSourceObject(true) goes into the Custom payload that is
        // serialized next.
        Custom custom = new Custom(verdicts, jobTypeDescriptor.getSourceObject(true));
        this.setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }
}
