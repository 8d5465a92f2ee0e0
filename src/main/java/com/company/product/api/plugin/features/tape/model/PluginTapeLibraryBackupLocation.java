/*
 * A tape location inside a library. The shared drive, cartridge and settings go to the parent
 * constructor, and this class adds the library identifier. Its toString includes the parent fields
 * because callSuper is true.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeLibraryBackupLocation extends PluginTapeBackupLocation {
    private PluginTapeLibraryIdentifier library;

    public PluginTapeLibraryBackupLocation(PluginTapeLibraryIdentifier library, PluginTapeDriveIdentifier drive,
                                           PluginTapeCartridgeIdentifier cartridge, TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression,
                                           Integer blockSize, TransporterHostInfo transporterHostInfo) {
        // The super call must come first, so the library is assigned after the parent fields.
        super(drive, cartridge, compression, blockSize, transporterHostInfo);
        this.library = library;
    }
}
