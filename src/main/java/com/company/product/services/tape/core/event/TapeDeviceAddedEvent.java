/*
 * Builds a persistent tape event announcing that a tape device was added, with a fixed title and a
 * description naming the device and the supplied name.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "123B9CA92C3041C8A823A12BEB5BA374", id = "TapeDeviceAddedEvent",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class TapeDeviceAddedEvent extends AbstractTapeEvent {

    public TapeDeviceAddedEvent(TapeDevice tapeDevice, String name) {
        super(tapeDevice);

        setL7Title("event.tape.device.added.title");
        // The device must not be null, because its name is read directly here; the device name is
        // the first template argument.
        setL7Description("event.tape.device.added.text", tapeDevice.getName(), name);
    }

}
