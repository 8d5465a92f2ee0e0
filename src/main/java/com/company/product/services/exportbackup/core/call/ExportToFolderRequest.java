/*
 * Base for every export-to-folder request, holding the origins, the output format and the target
 * path. It extends AsyncSupportedRequest, and the local, NFS and CIFS requests inherit from it.
 * Its setters return void, unlike the fluent setters of ExportSourceRequest and
 * ExportToCifsRequest, so they cannot be chained.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.utils.CommonUtils;

import java.util.List;

public abstract class ExportToFolderRequest extends AsyncSupportedRequest {
    /**
     * List of origins.
     */
    private List<ExportSourceRequest> exportSources;
    /**
     * Format of exported data.
     */
    private ExportBackupConstants.FORMAT format;
    /**
     * Folder path.
     */
    private String path;

    /**
     * Returns the same list that was passed to setExportSources, or null if it was never set.
     */
    public List<ExportSourceRequest> getExportSources() {
        return exportSources;
    }

    public void setExportSources(List<ExportSourceRequest> exportSources) {
        this.exportSources = exportSources;
    }

    public ExportBackupConstants.FORMAT getFormat() {
        return format;
    }

    public void setFormat(ExportBackupConstants.FORMAT format) {
        this.format = format;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Prints these three fields, then appends the AsyncSupportedRequest text through
        // super.toString.
        return "ExportToFolderRequest{\n" +
                "exportSources=" + CommonUtils.toString(exportSources) +
                ",\n format=" + format +
                ",\n path='" + path + '\'' +
                "} " + super.toString();
    }
}
