package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

/**
 * Tape job event reporting an error involving a cartridge on a tape device.
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620013",
        id = "error224",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError224 extends AbstractTapeJobEvent {

    /**
     * Creates and sets event information and related VIDs.
     *
     * @param tapeDevice     the {@link TapeDevice} where the error occurred.
     * @param cartridge      the {@link TapeCartridge} instance where the error occurred (if any).
     * @param tapeJob        the related {@link Job} instance.
     */
    public EventError224(Job tapeJob, TapeDevice tapeDevice, TapeCartridge cartridge) {
        super(tapeJob);

        setL7Title("notification.error224.title",
                InventoryTypeService.toVid(tapeJob),
                tapeJob.getName());

        // The cartridge may be absent, so its name goes through getNoneOnEmptyName instead of
        // getName(). The arguments are cartridge name, device name and device type, in that order.
        // An unsupported device type throws here, before related VIDs are set.
        setL7Description("notification.error224.text",
                CommonUtils.getNoneOnEmptyName(cartridge),
                tapeDevice.getName(),
                getDeviceType(tapeDevice));

        setRelatedVids(InventoryTypeService.toVid(tapeDevice),
                InventoryTypeService.toVid(cartridge));
    }
}
