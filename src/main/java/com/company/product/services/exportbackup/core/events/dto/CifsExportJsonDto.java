/*
 * Carries the settings of an export to a CIFS share as a plain mutable bean: the list of sources,
 * the export format, the share path and the username and password for it. Every setter returns the
 * same instance so calls can be chained, as ExportToCifsOperation does when it builds one for its
 * started event.
 */
package com.company.product.services.exportbackup.core.events.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;

import java.util.List;

public class CifsExportJsonDto {

    private List<ExportSourceJsonDto> sources;
    private ExportBackupConstants.FORMAT format;
    private String path;
    private String username;
    /**
     * ExportToCifsOperation.run passes null for this, so the recorded event carries no password.
     */
    private String password;

    public List<ExportSourceJsonDto> getSources() {
        return sources;
    }

    public CifsExportJsonDto setSources(List<ExportSourceJsonDto> sources) {
        this.sources = sources;
        return this;
    }

    public ExportBackupConstants.FORMAT getFormat() {
        return format;
    }

    public CifsExportJsonDto setFormat(ExportBackupConstants.FORMAT format) {
        this.format = format;
        return this;
    }

    public String getPath() {
        return path;
    }

    public CifsExportJsonDto setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CifsExportJsonDto setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CifsExportJsonDto setPassword(String password) {
        this.password = password;
        return this;
    }
}
