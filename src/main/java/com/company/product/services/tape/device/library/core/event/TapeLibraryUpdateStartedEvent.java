/*
 * Event reporting that an update of a tape library has started, naming only the library in its
 * description.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

@EventObject(uuid = "2C905082323F547201323F5AAB120013", id = "TapeLibraryUpdateStartedEvent", isTransient = false, 
	supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class TapeLibraryUpdateStartedEvent extends AbstractTapeLibraryEvent {
    // Takes no duration, unlike the attached, detached and updated events. No cartridge is
    // attached, and tapeLibrary must be non-null.
    public TapeLibraryUpdateStartedEvent(TapeLibrary tapeLibrary) {
	super(tapeLibrary, null);
	
	setL7Title("event.tape.library.update.started.title");
	setL7Description("event.tape.library.update.started.text", tapeLibrary.getName());
    }
}
