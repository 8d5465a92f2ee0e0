/*
 * Event reporting that a tape library was detached, with the library name and a duration in its
 * description.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120009", id = "TapeLibraryDetachedEvent", 
	isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class TapeLibraryDetachedEvent extends AbstractTapeLibraryEvent {
    // Passes null as the cartridge. timeInSeconds is formatted by RenderingUtils.prettySeconds,
    // and a null tapeLibrary would fail when its name is read.
    public TapeLibraryDetachedEvent(TapeLibrary tapeLibrary, int timeInSeconds) {
	super(tapeLibrary, null);
	
	setL7Title("event.tape.library.detached.title");
	setL7Description("event.tape.library.detached.text", tapeLibrary.getName(), 
		RenderingUtils.prettySeconds(timeInSeconds));
    }
}
