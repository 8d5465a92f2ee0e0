/*
 * Holds the disk image formats an export request can ask for: VMDK, VHD or VHDX.
 */
package com.company.product.api.plugin.features.exportbackup;

public class ExportBackupConstants {

    /**
     * The disk image format written.
     */
    public enum EXPORT_FORMAT {
        VMDK,
        VHD,
        VHDX
    }
}
