/*
 * Describes a license file to install, with a flag for removing the file afterwards. It extends
 * AsyncSupportedRequest and adds only these two fields, each with a chained setter.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

public class InstallLicenseRequest extends AsyncSupportedRequest {
    private File licenseFile;
    /**
     * Defaults to false, so the file is kept unless a caller sets this.
     */
    private boolean removeFileWhenDone;

    public File getLicenseFile() {
        return licenseFile;
    }

    public InstallLicenseRequest setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
        return this;
    }

    public boolean isRemoveFileWhenDone() {
        return removeFileWhenDone;
    }

    public InstallLicenseRequest setRemoveFileWhenDone(boolean removeFileWhenDone) {
        this.removeFileWhenDone = removeFileWhenDone;
        return this;
    }
}
