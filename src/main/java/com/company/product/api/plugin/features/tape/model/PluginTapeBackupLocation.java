/*
 * Shared state of a tape target: the drive, cartridge, compression, block size and transporter
 * host. The class is abstract with a protected constructor, so instances come from subclasses such
 * as the library and standalone drive locations. Implementing PluginBackupDataStorage lets a tape
 * location go where a repository can.
 */
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tape cartridge that backups are written to or read from, in the drive that holds it.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class PluginTapeBackupLocation implements PluginBackupDataStorage {
    private PluginTapeDriveIdentifier drive;
    private PluginTapeCartridgeIdentifier cartridge;
    private TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression;
    private Integer blockSize;
    private TransporterHostInfo transporterHostInfo;

    /**
     * Fields are stored as given, with no null checks.
     */
    protected PluginTapeBackupLocation(PluginTapeDriveIdentifier drive, PluginTapeCartridgeIdentifier cartridge,
                                       TapeConstants.TAPE_CARTRIDGE_COMPRESSION compression, Integer blockSize, TransporterHostInfo transporterHostInfo) {
        this.drive = drive;
        this.cartridge = cartridge;
        this.compression = compression;
        this.blockSize = blockSize;
        this.transporterHostInfo = transporterHostInfo;
    }
}
