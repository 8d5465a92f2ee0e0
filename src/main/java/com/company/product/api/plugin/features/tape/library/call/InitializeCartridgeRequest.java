/*
 * Extends the drive-level request, written with its full name because both share a simple name,
 * and adds the library drive to use.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class InitializeCartridgeRequest extends com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest {
    private PluginTapeDriveIdentifier drive;

    public InitializeCartridgeRequest(PluginTapeDriveIdentifier drive, String cartridgeUuid, String previousCartridgeUuid,
                                      TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType, TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression,
                                      Integer blockSize) {
        // The parent constructor sets the inherited fields first; toString includes them because
        // callSuper is true.
        super(cartridgeUuid, previousCartridgeUuid, eraseType, compression, blockSize);
        this.drive = drive;
    }
}
