/*
 * Request to back up the system to one repository from an export bundle file. It carries a
 * progress listener, an encryption flag, and a salt and IV. All fields are set in the constructor
 * and have no setters, and only the repository field is final.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.i18n.RenderingUtils;

import java.io.File;

public class BackupSystemTargetRequest extends AsyncSupportedRequest {

    private final BackupRepository backupRepository;
    private File exportBundleFile;
    private ProgressListener progressListener;
    private boolean encrypted;
    private String salt;
    private String iv;

    public BackupSystemTargetRequest(BackupRepository backupRepository, File exportBundleFile, ProgressListener progressListener, boolean encrypted,
                                     String salt, String iv) {
        this.backupRepository = backupRepository;
        this.exportBundleFile = exportBundleFile;
        this.progressListener = progressListener;
        this.encrypted = encrypted;
        this.salt = salt;
        this.iv = iv;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public File getExportBundleFile() {
        return exportBundleFile;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getSalt() {
        return salt;
    }

    public String getIv() {
        return iv;
    }

    @Override
    public String toString() {
        return "BackupSystemTargetRequest{\n" +
                "backupRepository=" + backupRepository +
                ",\n exportBundleFile=" + exportBundleFile +
                ",\n progressListener=" + progressListener +
                ",\n encrypted=" + encrypted +
                ",\n salt=" + RenderingUtils.obfuscatePassword(salt) +
                ",\n iv=" + RenderingUtils.obfuscatePassword(iv) +
                "} " + super.toString();
    }
}
