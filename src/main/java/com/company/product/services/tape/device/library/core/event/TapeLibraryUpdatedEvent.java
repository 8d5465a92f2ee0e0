/*
 * Event reporting that a tape library was updated, with the library name and a duration in its
 * description.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120012", id = "TapeLibraryUpdatedEvent", isTransient = false, 
	supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class TapeLibraryUpdatedEvent extends AbstractTapeLibraryEvent {
    // timeInSeconds is formatted with RenderingUtils.prettySeconds. No cartridge is attached, and
    // a null tapeLibrary would fail when its name is read.
    public TapeLibraryUpdatedEvent(TapeLibrary tapeLibrary, int timeInSeconds) {
	super(tapeLibrary, null);
	
	setL7Title("event.tape.library.updated.title");
	setL7Description("event.tape.library.updated.text", tapeLibrary.getName(), 
		RenderingUtils.prettySeconds(timeInSeconds));
    }
}
