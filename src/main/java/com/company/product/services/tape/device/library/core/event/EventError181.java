/*
 * Event carrying a job, a tape library and a cartridge; its title names the cartridge and its
 * description names the agent, the library and the device type.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120023", id = "error181", 
	isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError181 extends AbstractTapeLibraryEvent {
    
    // tapeLibrary must not be null, since its name is read for the description. deviceType is an
    // inherited field, read only after the super call has run.
    public EventError181(Job job, TapeLibrary tapeLibrary, TapeCartridge tape, String agentName) {
	super(job, tapeLibrary, tape);
	
	setL7Title("notification.error181.title", CommonUtils.getNoneOnEmptyName(tape));
	setL7Description("notification.error181.text", agentName, tapeLibrary.getName(), deviceType);
    }
}
