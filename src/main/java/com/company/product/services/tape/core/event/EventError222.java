/*
 * Reports error222 for a tape device outside any job, taking its reason from a Throwable.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(
        uuid = "D0E2B3C1EBAE42E3BB89A149F1B10819",
        id = "error222",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
        isTransient = false
)
public class EventError222 extends AbstractTapeEvent {

    public EventError222(TapeDevice tapeDevice, Throwable t) {
        super(tapeDevice);
        this.setL7Title("notification.error222.title", deviceName, deviceType);
        // getReason comes from the inherited event base and supplies the last description argument
        // from t.
        this.setL7Description("notification.error222.text", deviceName, deviceType, getReason(t));
    }
}
