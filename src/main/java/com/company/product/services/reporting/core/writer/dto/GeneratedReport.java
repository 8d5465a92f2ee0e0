/*
 * Holds the output files produced for one report, keyed by output type; the map is stored and
 * returned as given, with no copy or null check.
 */
package com.company.product.services.reporting.core.writer.dto;

import com.company.product.services.reporting.core.ReportingConstants;

import java.io.File;
import java.util.Map;

public class GeneratedReport {

    private final Map<ReportingConstants.OUTPUT_TYPE, File> targetFiles;

    public Map<ReportingConstants.OUTPUT_TYPE, File> getTargetFiles() {
        return targetFiles;
    }

    public GeneratedReport(Map<ReportingConstants.OUTPUT_TYPE, File> targetFiles) {
        this.targetFiles = targetFiles;
    }
}
