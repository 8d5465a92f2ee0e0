/*
 * Builds a non-transient job event under the joex111 id that accepts debug, error, info or warning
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
    uuid = "8A8380814BAF506C014BAF506CFE0000",
    id = JobActionFailureSkippedAlarm.JOEX_111,
    isTransient = false,
    supportedSeverities = {
            PlatformEventConstants.SEVERITY.DEBUG,
            PlatformEventConstants.SEVERITY.ERROR,
            PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.WARNING }) 
public class JobActionFailureSkippedAlarm extends AbstractJobActionFailureEvent {

    final public static String JOEX_111 = "joex111";

    // Links the event to the job by id. It localizes the title with the action name and the
    // description with InventoryTypeService.toVid(job) and the job name. It keeps reason and
    // errorStream both in a Custom holder and as that holder's serialized string, encoded in
    // UTF-8.
    public JobActionFailureSkippedAlarm(Job job, String actionName, String reason, String errorStream) {

        this.setJobInfo(EventJobInfo.create(job.getId()));

        setL7Title("notification.joex111.title", actionName);
        setL7Description("notification.joex111.text", InventoryTypeService.toVid(job), job.getName());

        Custom custom = new Custom(reason, errorStream);
        customInfoHolder = custom;
        setCustomInfo(RenderingUtils.serialize(custom).getBytes(StandardCharsets.UTF_8));
    }
}
