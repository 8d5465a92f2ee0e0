package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Tape job event reporting a problem with a tape device.
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620015",
        id = "error256",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError256 extends AbstractTapeJobEvent {

    /**
     * Sets all required business data information and related VIDs.
     *
     * @param job        the related job instance.
     * @param tapeDevice the tape device to consider.
     */
    public EventError256(Job job, TapeDevice tapeDevice) {
        super(job);

        setL7Title("notification.error256.title", InventoryTypeService.toVid(job), job.getName());
        // The arguments are device VID, device name and device type. An unsupported device type
        // throws from getDeviceType, so the event is never built.
        setL7Description("notification.error256.text", InventoryTypeService.toVid(tapeDevice), tapeDevice.getName(), getDeviceType(tapeDevice));
        setRelatedVids(InventoryTypeService.toVid(tapeDevice));
    }
}
