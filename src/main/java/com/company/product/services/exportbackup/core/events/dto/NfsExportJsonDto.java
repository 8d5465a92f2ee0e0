/*
 * Holds the settings of an export to an NFS path: the list of ExportSourceJsonDto sources, the
 * export format and the path. Unlike the CIFS variant it has no username or password fields;
 * setters store values without checks and return this so calls chain.
 */
package com.company.product.services.exportbackup.core.events.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;

import java.util.List;

public class NfsExportJsonDto {

    private List<ExportSourceJsonDto> sources;
    private ExportBackupConstants.FORMAT format;
    private String path;

    public List<ExportSourceJsonDto> getSources() {
        return sources;
    }

    public NfsExportJsonDto setSources(List<ExportSourceJsonDto> sources) {
        this.sources = sources;
        return this;
    }

    public ExportBackupConstants.FORMAT getFormat() {
        return format;
    }

    public NfsExportJsonDto setFormat(ExportBackupConstants.FORMAT format) {
        this.format = format;
        return this;
    }

    public String getPath() {
        return path;
    }

    public NfsExportJsonDto setPath(String path) {
        this.path = path;
        return this;
    }
}
