/*
 * Builds a persistent tape event for a device alone, whose title names the device and whose
 * description combines two supplied texts with a duplicated item.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "1E3DE3E82BB14D1C95EB781A6DA68E29", id = "error231",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING })
public class EventError231 extends AbstractTapeEvent {

    public EventError231(TapeDevice tapeDevice, String duplicatedItem, String firstText, String secondText){
        super (tapeDevice);
        // deviceName and deviceType are inherited fields, so they are read only after the super
        // call.
        setL7Title("notification.error231.title", deviceName, deviceType);
        // Unlike the title, the description is resolved to finished text by Lang.get here, with
        // duplicatedItem placed after both texts.
        setL7Description(Lang.get("notification.error231.text", firstText, secondText, duplicatedItem));
    }

}
