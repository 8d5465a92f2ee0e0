/*
 * Wraps the single cartridge found by attach; an empty drive still yields a cartridge object, only
 * without an identifier.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The cartridge in the drive; one with no identifier means the drive is empty.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class AttachDriveResponse {
    private PluginTapeCartridge cartridge;
}
