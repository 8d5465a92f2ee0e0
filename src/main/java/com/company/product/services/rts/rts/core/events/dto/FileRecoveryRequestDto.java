/*
 * Collects the options for a file recovery request as a mutable bean. It holds a session id, the
 * selected paths and path objects, a recovery type, an overwrite rule, a target location kind with
 * its path, and a credential. Setters return this so values can be chained. Nothing is checked or
 * defaulted, so every field starts null. toString prints each field on its own line, except
 * pathObjects.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;

import java.util.List;

public class FileRecoveryRequestDto {
    private String sessionUuid;
    private List<String> paths;
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private LOCATION location;
    private CredentialDto credentialDto;
    private String path;
    /**
     * This list is left out of toString, so logged output of this object never shows it.
     */
    private List<FileRecoverPathObjects> pathObjects;

    /**
     * Only ORIGINAL and CUSTOM here, whereas the Exchange and SQL DTOs also have an EXPORT
     * constant.
     */
    public enum RECOVERY_TYPE {ORIGINAL, CUSTOM}

    public enum OVERWRITE_BEHAVIOUR {RENAME, SKIP, OVERWRITE}

    /**
     * Unlike the Exchange DTO's ExportLocation and the SQL DTO's EXPORT_TYPE, which allow only
     * LOCAL and CIFS, this also allows NFS.
     */
    public enum LOCATION {LOCAL, CIFS, NFS}

    public String getSessionUuid() {
        return sessionUuid;
    }

    public FileRecoveryRequestDto setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public FileRecoveryRequestDto setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public FileRecoveryRequestDto setRecoveryType(RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public FileRecoveryRequestDto setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public LOCATION getLocation() {
        return location;
    }

    public FileRecoveryRequestDto setLocation(LOCATION location) {
        this.location = location;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public FileRecoveryRequestDto setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getPath() {
        return path;
    }

    public FileRecoveryRequestDto setPath(String path) {
        this.path = path;
        return this;
    }

    public List<FileRecoverPathObjects> getPathObjects() {
        return pathObjects;
    }

    public FileRecoveryRequestDto setPathObjects(List<FileRecoverPathObjects> pathObjects) {
        this.pathObjects = pathObjects;
        return this;
    }

    @Override
    public String toString() {
        // Each field is preceded by a newline, so the output spans several lines. String fields
        // are quoted, while enums and the list are not, and credentialDto appears as its own
        // toString renders it.
        return "FileRecoveryRequestDto{" +
                "\nsessionUuid='" + sessionUuid + '\'' +
                ",\n paths=" + paths +
                ",\n recoveryType=" + recoveryType +
                ",\n overwriteBehaviour=" + overwriteBehaviour +
                ",\n location=" + location +
                ",\n credentialDto=" + credentialDto +
                ",\n path='" + path + '\'' +
                '}';
    }
}
