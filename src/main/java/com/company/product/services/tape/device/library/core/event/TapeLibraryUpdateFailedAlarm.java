/*
 * Alarm raised when updating a tape library fails, naming the library and the reason in its
 * description.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

@EventObject(uuid = "2C905082323F547201323F5AAB120017", id = "TapeLibraryUpdateFailedAlarm", isTransient = false, 
	supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class TapeLibraryUpdateFailedAlarm extends AbstractTapeEvent {
    // Extends AbstractTapeEvent directly through its one-argument constructor, so no cartridge or
    // job is attached. The reason string goes into the description unchanged, and tapeLibrary must
    // be non-null for its name to be read.
    public TapeLibraryUpdateFailedAlarm(TapeLibrary tapeLibrary, String reason) {
	super(tapeLibrary);
	
	setL7Title("event.tape.library.update.failed.title");
	setL7Description("event.tape.library.update.failed.text", tapeLibrary.getName(), 
		reason);
    }
}
