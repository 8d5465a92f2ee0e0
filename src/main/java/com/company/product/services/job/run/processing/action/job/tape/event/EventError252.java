package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Tape job event reporting an action error on a cartridge.
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620014",
        id = "error252",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError252 extends AbstractTapeJobEvent {

    /**
     * Creates and sets event information and related VIDs.
     *
     * @param action    the action name.
     * @param cartridge the {@link TapeCartridge} instance.
     * @param tapeJob   the related {@link Job} instance.
     */
    public EventError252(Job tapeJob, String action, TapeCartridge cartridge) {
        super(tapeJob);

        // The name is resolved once and reused. The title takes action then name, while the
        // description takes name then action, and each order must match its own text key.
        final String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
        setL7Title("notification.error252.title", action, cartridgeName);
        setL7Description("notification.error252.text", cartridgeName, action);
        setRelatedVids(InventoryTypeService.toVid(cartridge));
    }
}
