/*
 * Builds a persistent tape event naming an action, the device and a reason, with or without a job.
 * Both constructors first hand the device, and the job if given, to the superclass, then call
 * createText, which fills the title and description from the inherited device name and type.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "1E3DE3E82BB14D1C95EB781A6DA68E30", id = "error257",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING })
public class EventError257 extends AbstractTapeEvent {

    public EventError257(Job job, TapeDevice tapeDevice, String actionName, String reasonText){
        super (job, tapeDevice);

        createText(actionName, reasonText);
    }

    public EventError257(TapeDevice tapeDevice, String actionName, String reasonText){
        super (tapeDevice);

        createText(actionName, reasonText);
    }

    // Must run after the super call, since it reads the inherited deviceName and deviceType
    // fields.
    private void createText(String actionName, String reasonText){
        setL7Title("notification.error257.title", actionName, deviceName, deviceType);
        // The description is resolved eagerly through Lang.get, and the reason loses its trailing
        // dots first.
        setL7Description(Lang.get("notification.error257.text", deviceName, deviceType, actionName, StringUtils.removeLastDots(reasonText)));
    }
}
