/*
 * Base for tape-library events, passing the library and an optional cartridge, with or without a
 * job, up to AbstractTapeEvent.
 */
package com.company.product.services.tape.device.library.core.event;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

public abstract class AbstractTapeLibraryEvent extends AbstractTapeEvent {
	/**
	 * Subclasses in this package pass null as the cartridge when the event concerns no particular
	 * tape.
	 */
	public AbstractTapeLibraryEvent(TapeLibrary library, TapeCartridge tapeCartridge) {
		super(library, tapeCartridge);
	}
	
	public AbstractTapeLibraryEvent(Job job, TapeLibrary library, TapeCartridge tapeCartridge) {
		super(job, library, tapeCartridge);
	}
}
