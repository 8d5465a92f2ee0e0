/*
 * Event reporting that a tape library was attached, with the library name and a duration in its
 * description.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120008", id = "TapeLibraryAttachedEvent", 
	isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class TapeLibraryAttachedEvent extends AbstractTapeLibraryEvent {
    // No cartridge is passed. timeInSeconds goes through RenderingUtils.prettySeconds before use,
    // and tapeLibrary must be non-null because its name is read.
    public TapeLibraryAttachedEvent(TapeLibrary tapeLibrary, int timeInSeconds) {
	super(tapeLibrary, null);
	
	setL7Title("event.tape.library.attached.title");
	setL7Description("event.tape.library.attached.text", tapeLibrary.getName(), 
		RenderingUtils.prettySeconds(timeInSeconds));
    }
}
