/*
 * Reports error207 for a device and cartridge, with the job parameter marked @N; a null job just
 * leaves job info unset, while the cartridge still decides id, rParam and the related vids.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(
    uuid = "2C905082323F547201323F5AAB120028",
    id = "error207",
    supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
    isTransient = false
)
public class EventError207 extends AbstractTapeEvent {

    public EventError207(@N Job job, TapeDevice tapeDevice, TapeCartridge tapeCartridge) {
        super(job, tapeDevice, tapeCartridge);
        // Only the device name reaches the title, and the description key takes no arguments.
        setL7Title("notification.error207.title", tapeDevice.getName());
        setL7Description("notification.error207.text");
    }
}
