package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

/**
 * <p>The error that occurs is a generic implementation for all device types (library and drive).</p>
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620006",
        id = "joex2",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventJoex2 extends AbstractTapeJobEvent {

    /**
     * Creates and sets event information and related VIDs.
     *
     * @param job               the related job instance.
     * @param tapeDevice        the tape device (drive or library).
     * @param operationTypeName the {@link String} containing the device action name.
     */
    public EventJoex2(Job job, TapeDevice tapeDevice, String operationTypeName) {
        super(job);

        // Related VIDs are set before getDeviceType runs, but an unsupported device type still
        // throws out of the constructor. The description arguments are device name, device type
        // and operation name, in that order.
        setRelatedVids(InventoryTypeService.toVid(tapeDevice));
        setL7Title("notification.joex2.title", InventoryTypeService.toVid(job), job.getName());
        setL7Description("notification.joex2.text", CommonUtils.getNoneOnEmptyName(tapeDevice), getDeviceType(tapeDevice), operationTypeName);
    }
}
