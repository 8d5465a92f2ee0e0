/*
 * Groups the enumerations of the tape feature: cartridge compression and erase mode, library slot
 * kind, and the reasons a TapeException can carry.
 */
package com.company.product.api.plugin.features.tape;

public class TapeConstants {

    /**
     * Also the type of the compression requested when a drive or library service is obtained and
     * when a cartridge is initialized.
     */
    public enum TAPE_CARTRIDGE_COMPRESSION {
        DISABLED,
        ENABLED
    }

    public enum TAPE_CARTRIDGE_ERASE_TYPE {
        QUICK,
        FULL
    }

    public enum TAPE_SLOT_TYPE {
        NORMAL,
        MAIL
    }

    /**
     * Why a tape device call failed.
     */
    public enum REASON {
        TRANSPORTER_UNAVAILABLE,
        ACCESS_DENIED,
        INTERNAL_ERROR,
        NO_DATA_DETECTED,
        CARTRIDGE_PROTECTED,
        TAPE_BAD_REPO_ID,
        TAPE_DEVICE_CONFIG_CHANGED,
        TAPE_DEVICE_IO_ERROR,
        TAPE_DEVICE_NOT_OPENED,
        TAPE_IS_FULL,
        TAPE_REPO_INCONSISTENCY,
        UNSUPPORTED_BLOCKSIZE,
        UNSUPPORTED_COMPRESSION,
        TAPE_DRIVE_BUSY,
        TAPE_DRIVE_EMPTY,
        DEVICE_REQUIRES_CLEANING,
        UNABLE_TO_REWIND
    }
}
