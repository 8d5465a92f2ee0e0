/*
 * Shared values for backup export: transporter wait times and the kinds, locations, disk formats
 * and run states of an export.
 */
package com.company.product.services.exportbackup;

/**
 * Kinds, targets and formats of a backup export. FORMAT names the same formats as the plugin's
 * ExportBackupConstants.EXPORT_FORMAT, so the two convert by name.
 */
public class ExportBackupConstants {

    /**
     * How long an export waits for a transporter to take its load.
     */
    public static final Integer TRANSPORTER_LOAD_SECONDS_TIME_OUT = 60 * 60;

    /**
     * Pause between two tries to run one more export on a busy transporter, in milliseconds.
     */
    public static final long TRANSPORTER_LOAD_WAIT_AVAILABLE = 5000L;

    public enum FORMAT {
        VMDK,
        VHD,
        VHDX
    }

    /**
     * EXPORT_TYPE repeats every LOCATION name because ExportBackupUtils converts a location with
     * valueOf(location.name()). Renaming either one breaks that conversion. FILE_EXPORT has no
     * matching location.
     */
    public enum EXPORT_TYPE {
        LOCAL,
        CIFS,
        NFS,
        FILE_EXPORT
    }

    public enum LOCATION {
        LOCAL,
        CIFS,
        NFS
    }

    /**
     * Run states of one export; RUNNING is the only state that is not final.
     */
    public enum OPERATION_STATUS {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED
    }
}
