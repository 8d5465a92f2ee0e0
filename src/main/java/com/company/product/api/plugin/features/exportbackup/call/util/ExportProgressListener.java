/*
 * Adds exportStarted to ProgressListener; CommonExportRequest holds one of these for each export.
 */
package com.company.product.api.plugin.features.exportbackup.call.util;

import com.company.product.api.plugin.misc.progress.ProgressListener;

/**
 * Told when the export starts, then its progress in hundredths of a percent.
 */
public interface ExportProgressListener extends ProgressListener {

    void exportStarted();
}
