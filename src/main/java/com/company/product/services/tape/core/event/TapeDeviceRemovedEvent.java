/*
 * Builds a persistent tape event announcing that a tape device was removed, with a fixed title and
 * a description naming the device and the user.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "51DE93B1E17643DDB3D5E263C3E57B29", id = "TapeDeviceRemovedEvent",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class TapeDeviceRemovedEvent extends AbstractTapeEvent {

    public TapeDeviceRemovedEvent(TapeDevice tapeDevice, String userName) {
        super(tapeDevice);

        setL7Title("event.tape.device.removed.title");
        // The device must not be null, because its name is read directly; the device name comes
        // first and the user name second.
        setL7Description("event.tape.device.removed.text", tapeDevice.getName(), userName);
    }
}
