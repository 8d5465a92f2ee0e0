/*
 * Builds a non-transient job event under the joex113 id that accepts debug, error, info or warning
 * severity. Its constructor links the event to a job and stores a failure reason with its error
 * output.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.nio.charset.StandardCharsets;

@EventObject(
    uuid = "8A8380814BAF506C014BAF544AC80001",
    id = JobPreActionFailedAlarm.JOEX_113,
    isTransient = false,
    supportedSeverities = {
            PlatformEventConstants.SEVERITY.DEBUG,
            PlatformEventConstants.SEVERITY.ERROR,
            PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.WARNING }) 
public class JobPreActionFailedAlarm extends AbstractJobActionFailureEvent {

    final public static String JOEX_113 = "joex113";

    // Uses the same argument layout as joex115: the title gets InventoryTypeService.toVid(job) and
    // the job name, and the description gets the action name first. The reason and errorStream go
    // into a Custom holder and into its serialized string as UTF-8 bytes.
    public JobPreActionFailedAlarm(Job job, String actionName, String reason, String errorStream) {

        this.setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.joex113.title", InventoryTypeService.toVid(job), job.getName());
        setL7Description("notification.joex113.text", actionName, InventoryTypeService.toVid(job), job.getName());

        Custom custom = new Custom(reason, errorStream);
        customInfoHolder = custom;
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }
}
