/*
 * Event for a tape device within a job, whose description text depends on whether the device is a
 * standalone drive or a drive inside a library.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7710", id = "error211", 
	isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class EventError211 extends AbstractTapeEvent {
    
    // Extends AbstractTapeEvent directly and passes no cartridge. deviceName and deviceType are
    // inherited fields, read only after super has run.
    public EventError211(Job job, TapeDevice device, TapeLibraryDrive drive) {
	super(job, device);
	
	setL7Title("notification.error211.title", deviceName);
	// The standalone text ignores drive, so drive may be null there; the library text calls
	// drive.getIndex() and adds a localized drive label.
	if (isStandaloneDrive(device))
	    setL7Description("notification.error211.text.sdrive", deviceName, deviceType);
	else
	    setL7Description("notification.error211.text.library", deviceName, deviceType, drive.getIndex(), 
		    Lang.get("common.type.drive"));
    }
}
