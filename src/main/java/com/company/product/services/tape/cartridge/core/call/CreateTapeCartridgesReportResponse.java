/*
 * Wraps the report file produced for a report request; the reference is set once and only read
 * afterwards.
 */
package com.company.product.services.tape.cartridge.core.call;

import java.io.File;

public class CreateTapeCartridgesReportResponse {

    private File report;

    public CreateTapeCartridgesReportResponse(File report) {
        this.report = report;
    }

    public File getReport() {
        return report;
    }
}
