/*
 * Alarm raised when removing a tape library fails, describing the library name and a reason.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

@EventObject(uuid = "2C905082323F547201323F5AAB120011", id = "TapeLibraryRemoveFailedAlarm", isTransient = false, 
	supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class TapeLibraryRemoveFailedAlarm extends AbstractTapeLibraryEvent {
    // The reason goes through the inherited getReason helper before use, unlike
    // TapeLibraryUpdateFailedAlarm, which uses its reason as given. No cartridge is attached.
    public TapeLibraryRemoveFailedAlarm(TapeLibrary tapeLibrary, String reason) {
	super(tapeLibrary, null);
	
	setL7Title("event.tape.library.remove.failed.title");
	setL7Description("event.tape.library.remove.failed.text", 
		tapeLibrary.getName(), getReason(reason));
    }
}
