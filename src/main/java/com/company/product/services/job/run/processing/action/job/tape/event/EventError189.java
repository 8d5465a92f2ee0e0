/*
 * Error event for a tape job, keyed to the job's id. Its title carries the job's VID and name, and
 * its description is a fixed localized text.
 */
package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Tape job event for the error189 notification.
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620005",
        id = "error189",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError189 extends AbstractTapeJobEvent {

    /**
     * Sets all required business data information and relateds VIDs.
     *
     * @param tapeJob the related job instance.
     */
    public EventError189(Job tapeJob) {
        super(tapeJob);
        // Builds job info from the same job id the superclass constructor already used, replacing
        // the value set there.
        final EventJobInfo eventJobInfo = EventJobInfo.create(tapeJob.getId());
        setJobInfo(eventJobInfo);

        setL7Title("notification.error189.title",
                InventoryTypeService.toVid(tapeJob),
                tapeJob.getName());

        // Unlike the title, the description key is given no arguments.
        setL7Description("notification.error189.text");
    }
}
