package com.company.product.services.registration.core.call;

import java.io.File;

/**
 * Carries the registration bundle file to upload.
 */
public class SendCrmBundleRequest {
    private final File cbFile;

    public SendCrmBundleRequest(File cbFile) {
        this.cbFile = cbFile;
    }

    public File getCbFile() {
        return cbFile;
    }
}
