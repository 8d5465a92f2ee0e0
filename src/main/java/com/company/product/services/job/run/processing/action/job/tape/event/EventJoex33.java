package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.RenderingUtils;

/**
 * Reports the action done on the {@code source} element, providing the amount of time
 * that it took.
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620002",
        id = "joex33",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventJoex33 extends AbstractTapeJobEvent {

    /**
     * Sets all the required event information and related VIDs.
     *
     * @param tapeJob        the related {@link Job} instance.
     * @param source         the source element.
     * @param actionKey      the action done.
     * @param sourceCartridge the {@link TapeCartridge} used.
     * @param timeTaken      amount of ms the action took.
     */
    public EventJoex33(Job tapeJob, Identifiable source, String actionKey, TapeCartridge sourceCartridge, long timeTaken) {
        super(tapeJob);

        // The event is linked to both the source and the cartridge.
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(sourceCartridge));
        // Here actionKey is a localization key resolved via Lang.get, unlike the plain action text
        // that EventError252 takes.
        setL7Title("notification.joex33.title", source.getName(), Lang.get(actionKey));

        final String elapsedTime = RenderingUtils.prettyMilliseconds(timeTaken);
        // The arguments are cartridge name, job VID, job name and elapsed time, and must follow
        // the text key's placeholder order. An absent cartridge name goes through
        // getNoneOnEmptyName.
        setL7Description("notification.joex33.text",
                CommonUtils.getNoneOnEmptyName(sourceCartridge),
                InventoryTypeService.toVid(tapeJob),
                tapeJob.getName(),
                elapsedTime);
    }
}
