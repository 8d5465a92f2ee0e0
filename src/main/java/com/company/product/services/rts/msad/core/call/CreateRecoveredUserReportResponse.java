/*
 * Carries a single File that is set in the constructor; there is no setter, so the file is only
 * read after that.
 */
package com.company.product.services.rts.msad.core.call;

import java.io.File;

public class CreateRecoveredUserReportResponse{
    private File file;

    public CreateRecoveredUserReportResponse(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
