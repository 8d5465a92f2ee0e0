/*
 * Reports error221 for a tape device outside any job, with a free-text reason in the description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

@EventObject(
        uuid = "AD9CE6A19BE545EEAABB9CEEDDB71046",
        id = "error221",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
        isTransient = false
)
public class EventError221 extends AbstractTapeEvent {

    public EventError221(TapeDevice tapeDevice, String reason) {
        super(tapeDevice);
        this.setL7Title("notification.error221.title", deviceName, deviceType);
        // The reason goes through removeLastDots from the product's own StringUtils, not the
        // Apache class used by error184.
        this.setL7Description("notification.error221.text", deviceName, deviceType, StringUtils.removeLastDots(reason));
    }
}
