/*
 * A tape location on a drive outside any library. It adds no fields and passes all of them to the
 * parent constructor, so it differs from the library location only in having no library
 * identifier.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.ToString;

@ToString(callSuper = true)
public class PluginTapeStandaloneDriveBackupLocation extends PluginTapeBackupLocation {

    public PluginTapeStandaloneDriveBackupLocation(PluginTapeDriveIdentifier drive, PluginTapeCartridgeIdentifier cartridge,
                                                   TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression, Integer blockSize,
                                                   TransporterHostInfo transporterHostInfo) {
        super(drive, cartridge, compression, blockSize, transporterHostInfo);
    }
}
