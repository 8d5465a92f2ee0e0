/*
 * Reports error184, linking a tape device with a transporter host under an optional job. The
 * device alone is the subject, through the constructor without a cartridge, so only its vid is
 * related even though the host is named in the text.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.apache.commons.lang3.StringUtils;

@EventObject(
    uuid = "93BA262D75364E268AF710A7E3AC7712",
    id = "error184",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError184 extends AbstractTapeEvent {

    public EventError184(Job job, TapeDevice tapeDevice, TransporterHost th) {
        super(job, tapeDevice);
        // The title gets only the localized transporter label, capitalized by
        // StringUtils.capitalize; the description takes vid and name of the host, then of the
        // device, so th must be non-null.
        setL7Title("notification.error184.title", StringUtils.capitalize(Lang.get("common.type.transporter")));
        setL7Description("notification.error184.text", InventoryTypeService.toVid(th),
                th.getName(), InventoryTypeService.toVid(tapeDevice), tapeDevice.getName());
    }
}
