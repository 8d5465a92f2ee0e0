/*
 * Wraps a cartridge identifier; a cartridge whose identifier is null is how the drive responses
 * signal an empty drive.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A cartridge as the device sees it.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeCartridge {
    private PluginTapeCartridgeIdentifier identifier;
}
