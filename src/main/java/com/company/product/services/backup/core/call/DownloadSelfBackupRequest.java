/*
 * Names a savepoint to download and the local File to write it to. It is a plain holder and not an
 * async request.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.savepoint.model.Savepoint;

import java.io.File;

public class DownloadSelfBackupRequest {

    private Savepoint savepoint;
    private File targetFile;

    public File getTargetFile() {
        return targetFile;
    }

    public DownloadSelfBackupRequest setTargetFile(File targetFile) {
        this.targetFile = targetFile;
        return this;
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    /**
     * Both setters return this, so the savepoint and the target file can be set in one chain.
     */
    public DownloadSelfBackupRequest setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
        return this;
    }
}
