package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

import org.springframework.util.StringUtils;

/**
 * Reports the time taken by the copy of a source element for the backup.
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620001",
        id = "joex32",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventJoex32 extends AbstractTapeJobEvent {

    /**
     * Sets all the required event information and related VIDs.
     *
     * @param tapeJob  the {@link Job} associated to this event.
     * @param sourceBo   the {@link Identifiable} instance.
     * @param timeTaken the amount of time in milliseconds that it has taken to perform a copy.
     */
    public EventJoex32(Job tapeJob, Identifiable sourceBo, long timeTaken) {
        super(tapeJob);
        setRelatedVids(InventoryTypeService.toVid(sourceBo));

        // timeTaken is in milliseconds and is only rendered for display, never validated.
        final String elapsedTime = RenderingUtils.prettyMilliseconds(timeTaken);
        // The title words are fixed rather than passed in. Spring's capitalize upper-cases only
        // the first character, so "copy" becomes "Copy" and the rest stays unchanged.
        setL7Title("notification.joex32.title", StringUtils.capitalize(Lang.get("common.copy")), sourceBo.getName(), Lang.get("common.backup"));
        setL7Description("notification.joex32.text", elapsedTime);
    }

}
