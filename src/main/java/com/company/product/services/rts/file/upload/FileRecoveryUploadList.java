/*
 * Lists the script and signal files that a file-recovery session uploads. Each entry pairs a file
 * name with the local folder it is read from and a flag saying whether the file is marked
 * executable. Shared helper scripts come from the utils folder, and recovery-specific ones come
 * from the file folder. Callers reach each entry through the UploadList interface and receive a
 * fresh UploadResource from getUploadResource.
 */
package com.company.product.services.rts.file.upload;

import com.company.product.services.rts.rts.core.upload.UploadList;
import com.company.product.services.rts.rts.core.upload.UploadResource;

public enum FileRecoveryUploadList implements UploadList{

    /*common*/
    JSON_SH("json.sh", FileRecoveryUploadList.RTS_UTILS_FOLDER),
    LOGSERVICE_PSM1("logservice.psm1", FileRecoveryUploadList.RTS_UTILS_FOLDER),
    MOUNT_SH("mount.sh", FileRecoveryUploadList.RTS_UTILS_FOLDER),
    RTSUTILS_PSM1("rtsutils.psm1", FileRecoveryUploadList.RTS_UTILS_FOLDER),

    /*win & linux*/
    FILE_RECOVERY_SERVICE_PS1("filerecoveryservice.ps1", FileRecoveryUploadList.RTS_FILE_FOLDER),
    FILE_RECOVERY_SERVICE_BAT("filerecoveryservice.bat", FileRecoveryUploadList.RTS_FILE_FOLDER, true),
    FILE_RECOVERY_SERVICE_SH("filerecoveryservice.sh", FileRecoveryUploadList.RTS_FILE_FOLDER, true),

    /* RECOVERORIGINAL */
    RECOVER_ORIGINAL_BAT("recoveroriginal.bat",  FileRecoveryUploadList.RTS_FILE_FOLDER, true ),
    RECOVER_ORIGINAL_PS1("recoveroriginal.ps1",  FileRecoveryUploadList.RTS_FILE_FOLDER), 

    /* RECOVERCUSTOM */
    RECOVER_CUSTOM_BAT("recovercustom.bat",  FileRecoveryUploadList.RTS_FILE_FOLDER, true),
    RECOVER_CUSTOM_PS1("recovercustom.ps1",  FileRecoveryUploadList.RTS_FILE_FOLDER),

    /*listfilesystem*/
    LIST_FILESYSTEM_BAT("listfilesystem.bat", FileRecoveryUploadList.RTS_FILE_FOLDER, true),
    LIST_FILESYSTEM_PS1("listfilesystem.ps1", FileRecoveryUploadList.RTS_FILE_FOLDER),
    LIST_FILESYSTEM_SH("listfilesystem.sh", FileRecoveryUploadList.RTS_FILE_FOLDER, true),

    MOVE_ALL_RTS_SCRIPTING_FILES_BAT("movertsscriptingfiles.bat", FileRecoveryUploadList.RTS_UTILS_FOLDER),
    /* SEND STOP SIGNAL */
    SEND_STOP_SIGNAL_BAT("sendstopsignal.bat", FileRecoveryUploadList.RTS_FILE_FOLDER),

    SEND_STOP_SIGNAL_SH("sendstopsignal.sh", FileRecoveryUploadList.RTS_FILE_FOLDER),
    MOVE_ALL_RTS_SCRIPTING_FILES_SH("movertsscriptingfiles.sh", FileRecoveryUploadList.RTS_UTILS_FOLDER),

    STOP_SIGNAL("stop.signal", FileRecoveryUploadList.RTS_FILE_FOLDER);

    private final static String RTS_FILE_FOLDER = "scripting/rts/file/";
    private final static String RTS_UTILS_FOLDER = "scripting/utils/";

    private String filename;
    private String sourcePath; // local path to original upload file
    private boolean isExecute;

    /**
     * Entries built with two arguments get no execute flag, for example the PS1 modules and both
     * SEND_STOP_SIGNAL entries.
     */
    FileRecoveryUploadList(String filename, String sourcePath) {
        this.filename = filename;
        this.sourcePath = sourcePath;
        isExecute = false;
    }

    FileRecoveryUploadList(String filename, String sourcePath, boolean isExecute) {
        this.filename = filename;
        this.sourcePath = sourcePath;
        this.isExecute = isExecute;
    }

    @Override
    public UploadResource getUploadResource() {
        // Builds a new resource from the entry's three fields on every call and caches nothing.
        return new UploadResource(filename, sourcePath, isExecute);
    }
}
