/*
 * Names the cartridge to eject; the only constructor takes it, so every instance starts with a
 * cartridge chosen, though null is still accepted.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class EjectCartridgeRequest {
    private PluginTapeCartridgeIdentifier cartridge;

    public EjectCartridgeRequest(PluginTapeCartridgeIdentifier cartridge) {
        this.cartridge = cartridge;
    }
}
