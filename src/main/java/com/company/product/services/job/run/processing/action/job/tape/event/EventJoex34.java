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
 * Reports the time taken by an action performed on a source element during the backup.
 *
 */
@EventObject(
        uuid = "2C909434550134420155013442620004",
        id = "joex34",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventJoex34 extends AbstractTapeJobEvent {

    /**
     * Sets all required data business information and related VIDs.
     *
     * @param sourceTypeKey the key for the source type.
     * @param actionKey     the action performed.
     * @param source        the source element of the operation.
     * @param tapeJob     the {@link Job} instance.
     * @param timeTaken     the amount of time in milliseconds that it has taken to finish the operation.
     */
    public EventJoex34(Job tapeJob, String actionKey, Identifiable source, String sourceTypeKey, long timeTaken) {
        super(tapeJob);
        setRelatedVids(InventoryTypeService.toVid(source));

        // Both actionKey and sourceTypeKey are localization keys, not display text. The
        // constructor takes its arguments in a different order from the parameter list in the doc.
        final String action = Lang.get(actionKey);

        // Only the first character of the resolved action is upper-cased. The source type is
        // resolved separately for the title.
        setL7Title("notification.joex34.title", StringUtils.capitalize(action), source.getName(), Lang.get(sourceTypeKey));

        final String elapsedTime = RenderingUtils.prettyMilliseconds(timeTaken);
        // The description arguments are job VID, job name and elapsed time. The source and action
        // appear only in the title.
        setL7Description("notification.joex34.text",
                InventoryTypeService.toVid(tapeJob),
                tapeJob.getName(),
                elapsedTime);
    }
}
