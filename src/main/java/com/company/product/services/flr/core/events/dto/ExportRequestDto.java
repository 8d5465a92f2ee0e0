/*
 * Carries the parameters of an export request as a mutable bean: a location, session and object
 * identifiers, the items as plain paths or path objects, a single path, a credential, option text,
 * an output file name and the client's UTC offset. Setters store the argument unchanged and return
 * this for chaining, and nothing is validated, so any field may be null when a consumer reads it.
 * toString renders every field on one line.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.flr.core.call.ItemExportRequest;

import java.util.List;

/**
 * Content filter used for the export operation.
 */
public class ExportRequestDto {
    private ItemExportRequest.LOCATION location;
    private String sessionUuid;
    private String boVid;
    /**
     * The paths list and the single path string sit side by side, and the bean does not keep them
     * consistent, so a reader of one must not assume the other is filled.
     */
    private List<String> paths;
    private String path;
    private List<FileRecoverPathObjects> pathObjects;
    private CredentialDto credentialDto;
    private String advancedOptions;
    private String resultingFilename;
    /**
     * This is a boxed Integer, so an unset offset is null rather than zero, and its unit is not
     * fixed by this class.
     */
    private Integer clientTimeOffsetToUtc;

    public ItemExportRequest.LOCATION getLocation() {
        return location;
    }

    public ExportRequestDto setLocation(ItemExportRequest.LOCATION location) {
        this.location = location;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ExportRequestDto setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getBoVid() {
        return boVid;
    }

    public ExportRequestDto setBoVid(String boVid) {
        this.boVid = boVid;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ExportRequestDto setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ExportRequestDto setPath(String path) {
        this.path = path;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public ExportRequestDto setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getAdvancedOptions() {
        return advancedOptions;
    }

    public ExportRequestDto setAdvancedOptions(String advancedOptions) {
        this.advancedOptions = advancedOptions;
        return this;
    }

    public String getResultingFilename() {
        return resultingFilename;
    }

    public ExportRequestDto setResultingFilename(String resultingFilename) {
        this.resultingFilename = resultingFilename;
        return this;
    }

    public Integer getClientTimeOffsetToUtc() {
        return clientTimeOffsetToUtc;
    }

    public ExportRequestDto setClientTimeOffsetToUtc(Integer clientTimeOffsetToUtc) {
        this.clientTimeOffsetToUtc = clientTimeOffsetToUtc;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public ExportRequestDto setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }

    @Override
    public String toString() {
        // Most string fields are wrapped in single quotes, while boVid, enums, lists, numbers and
        // the credential appear through their own toString. A null field prints as null, e.g.
        // location=null, sessionUuid='null'.
        return "ExportRequestDto{" +
            "location=" + location +
            ", sessionUuid='" + sessionUuid + '\'' +
            ", boVid=" + boVid +
            ", paths=" + paths +
            ", pathObjects=" + pathObjects +
            ", path='" + path + '\'' +
            ", credentialDto=" + credentialDto +
            ", advancedOptions='" + advancedOptions + '\'' +
            ", resultingFilename='" + resultingFilename + '\'' +
            ", clientTimeOffsetToUtc=" + clientTimeOffsetToUtc +
            '}';
    }
}
