/*
 * Mutable parameters for exporting recovered items to a location of type CIFS or NFS. It holds the
 * session uuid, the boVid, the lists of paths and origin paths, a separate single path, per-path
 * objects, a credential, an advanced options string, a resulting file name, a client offset to UTC
 * and transporter details. Each setter returns this for chaining. No value is validated or given a
 * default, so any unset reference stays null and the transporter flag stays false.
 */
package com.company.product.services.flr.core.call;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;

public class ItemExportRequest {
    /**
     * Only these two location kinds exist; a null location is possible because the field starts
     * unset.
     */
    public enum LOCATION {
        CIFS,
        NFS
    }

    private LOCATION location;
    private String sessionUuid;
    private String boVid;
    private List<String> paths;
    private List<String> originPaths;
    /**
     * Held apart from the paths list; nothing here ties it to that list or checks it against the
     * session.
     */
    private String path;
    private List<FileRecoverPathObjects> pathObjects;
    private CredentialDto credentialDto;
    private String advancedOptions;
    private String resultingFilename;
    /**
     * An Integer, so null means not supplied, which is distinct from an offset of 0.
     */
    private Integer clientTimeOffsetToUtc;
    /**
     * The field name starts with "is", so the bean property is linuxTransporter, read through
     * isLinuxTransporter and written through setLinuxTransporter.
     */
    private boolean isLinuxTransporter;
    private String transporterName;

    public LOCATION getLocation() {
        return location;
    }

    public ItemExportRequest setLocation(LOCATION location) {
        this.location = location;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ItemExportRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getBoVid() {
        return boVid;
    }

    public ItemExportRequest setBoVid(String boVid) {
        this.boVid = boVid;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ItemExportRequest setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public List<String> getOriginPaths() {
        return originPaths;
    }

    public ItemExportRequest setOriginPaths(List<String> originPaths) {
        this.originPaths = originPaths;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ItemExportRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public ItemExportRequest setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getAdvancedOptions() {
        return advancedOptions;
    }

    public ItemExportRequest setAdvancedOptions(String advancedOptions) {
        this.advancedOptions = advancedOptions;
        return this;
    }

    public String getResultingFilename() {
        return resultingFilename;
    }

    public ItemExportRequest setResultingFilename(String resultingFilename) {
        this.resultingFilename = resultingFilename;
        return this;
    }

    public Integer getClientTimeOffsetToUtc() {
        return clientTimeOffsetToUtc;
    }

    public ItemExportRequest setClientTimeOffsetToUtc(Integer clientTimeOffsetToUtc) {
        this.clientTimeOffsetToUtc = clientTimeOffsetToUtc;
        return this;
    }

    public boolean isLinuxTransporter() {
        return isLinuxTransporter;
    }

    public ItemExportRequest setLinuxTransporter(boolean linuxTransporter) {
        isLinuxTransporter = linuxTransporter;
        return this;
    }

    public String getTransporterName() {
        return transporterName;
    }

    public ItemExportRequest setTransporterName(String transporterName) {
        this.transporterName = transporterName;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public ItemExportRequest setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }

    /**
     * Includes the credential through its own toString, and quotes pathObjects as if it were a
     * string; isLinuxTransporter and transporterName are not printed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ItemExportRequest{");
        sb.append("location=").append(location);
        sb.append(", sessionUuid='").append(sessionUuid).append('\'');
        sb.append(", boVid=").append(boVid);
        sb.append(", paths=").append(paths);
        sb.append(", originPaths=").append(originPaths);
        sb.append(", path='").append(path).append('\'');
        sb.append(", pathObjects='").append(pathObjects).append('\'');
        sb.append(", credentialDto=").append(credentialDto);
        sb.append(", advancedOptions='").append(advancedOptions).append('\'');
        sb.append(", resultingFilename='").append(resultingFilename).append('\'');
        sb.append(", clientTimeOffsetToUtc=").append(clientTimeOffsetToUtc);
        sb.append('}');
        return sb.toString();
    }
}
