/*
 * Names the cartridge to erase and whether the erase is QUICK or FULL. Both go through the
 * constructor, which stores them unchecked, and the chainable setters can change either later.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class EraseCartridgeRequest {
    private PluginTapeCartridgeIdentifier cartridge;
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;

    public EraseCartridgeRequest(PluginTapeCartridgeIdentifier cartridge, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
        this.cartridge = cartridge;
        this.eraseType = eraseType;
    }
}
