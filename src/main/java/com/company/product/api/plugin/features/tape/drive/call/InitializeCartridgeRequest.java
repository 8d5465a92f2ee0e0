/*
 * Carries what a drive needs to initialize a cartridge: the new uuid to write, the previous uuid,
 * the erase type, compression and block size.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.features.tape.TapeConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Erases the cartridge and writes a new header carrying its uuid.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class InitializeCartridgeRequest {
    private String cartridgeUuid;
    private String previousCartridgeUuid;
    private TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression;
    private Integer blockSize;

    /**
     * The two leading String parameters are positional, so swapping the new and previous uuid
     * still compiles; the library request passes its values straight through here.
     */
    public InitializeCartridgeRequest(String cartridgeUuid, String previousCartridgeUuid, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType,
                                      TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression, Integer blockSize) {
        this.cartridgeUuid = cartridgeUuid;
        this.previousCartridgeUuid = previousCartridgeUuid;
        this.eraseType = eraseType;
        this.compression = compression;
        this.blockSize = blockSize;
    }
}
