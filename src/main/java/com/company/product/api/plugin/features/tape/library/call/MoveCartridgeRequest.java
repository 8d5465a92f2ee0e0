/*
 * Describes one move between a slot and a drive. The boolean sets the direction, and Lombok names
 * its getter isLoad. For example, slot 3 with load true moves that slot's cartridge into the
 * drive, and load false moves the drive's cartridge back into slot 3.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Moves the cartridge of the slot into the drive (load), or the cartridge of the drive into the
 * slot (unload).
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class MoveCartridgeRequest {
    private PluginTapeLibrarySlot slot;
    private PluginTapeDriveIdentifier drive;
    private boolean load;

    public MoveCartridgeRequest(PluginTapeLibrarySlot slot, PluginTapeDriveIdentifier drive, boolean load) {
        this.slot = slot;
        this.drive = drive;
        this.load = load;
    }
}
