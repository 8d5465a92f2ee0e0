/*
 * Reports error223 for a tape device outside any job, with only the device name and type in both
 * title and description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(
        uuid = "1E3DE3E82BB14D1C95EB781A6DA68E28",
        id = "error223",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
        isTransient = false
)
public class EventError223 extends AbstractTapeEvent {

    public EventError223(TapeDevice tapeDevice) {
        super(tapeDevice);
        // Sets the related vids to the device's vid alone, the same single value the device
        // constructor already stored.
        super.setRelatedVids(InventoryTypeService.toVid(tapeDevice));
        this.setL7Title("notification.error223.title", deviceName, deviceType);
        this.setL7Description("notification.error223.text", deviceName, deviceType);
    }
}
