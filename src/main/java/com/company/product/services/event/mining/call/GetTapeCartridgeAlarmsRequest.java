/*
 * Bundles a TapeCartridge with a skipDismissed flag as the arguments of a tape cartridge alarm
 * query. Each setter returns this.
 */
package com.company.product.services.event.mining.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class GetTapeCartridgeAlarmsRequest {
	/**
	 * This stays null until setCartridge is called.
	 */
	private TapeCartridge cartridge;

    /**
     * This flag indicates that no dismissed alarms would be received
     */
	private boolean skipDismissed;

	public TapeCartridge getCartridge() {
		return cartridge;
	}

	public GetTapeCartridgeAlarmsRequest setCartridge(TapeCartridge cartridge) {
		this.cartridge = cartridge;
		return this;
	}

	/**
	 * Being a primitive, the flag reads false unless setSkipDismissed(true) was called.
	 */
	public boolean isSkipDismissed() {
		return skipDismissed;
	}

	public GetTapeCartridgeAlarmsRequest setSkipDismissed(boolean skipDismissed) {
		this.skipDismissed = skipDismissed;
		return this;
	}
}
