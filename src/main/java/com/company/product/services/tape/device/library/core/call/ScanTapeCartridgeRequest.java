/*
 * Carries the tape cartridge for a scan call, on top of the shared tape-library request base
 * class.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class ScanTapeCartridgeRequest extends AbstractTapeLibraryRequest {
	protected TapeCartridge tapeCartridge;
	
	public ScanTapeCartridgeRequest() {
	}
	
	public TapeCartridge getTapeCartridge() {
		return tapeCartridge;
	}
	
	/**
	 * Returns this so the setter can be chained right after construction.
	 */
	public ScanTapeCartridgeRequest setTapeCartridge(TapeCartridge tapeCartridge) {
		this.tapeCartridge = tapeCartridge;
		return this;
	}
}
