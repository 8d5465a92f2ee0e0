/*
 * Holds the options for an SQL recovery request as a mutable bean: the session, a scope, selected
 * paths, a location kind, an overwrite rule, an export type and path, a credential, a target
 * database, a recovery level and a custom instance. Setters return this for chaining. No field has
 * a default or is validated, so callers decide which combination to fill in. toString prints all
 * eleven fields, one per line.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

public class SqlRecoveryRequestDto {
    private String sessionUuid;
    private SCOPE scope;
    /**
     * Stored by reference, so the caller's list and this one are the same object.
     */
    private List<String> paths;
    private LOCATION location;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private EXPORT_TYPE exportType;
    private String exportPath;
    private CredentialDto credentialDto;
    private String targetDatabase;
    private RECOVERY_LEVEL recoveryLevel;
    private String customInstance;

    public enum SCOPE {SCHEMA, SCHEMA_DATA}

    /**
     * These constants match RecoveryType in the Exchange DTO, while EXPORT_TYPE below matches that
     * DTO's ExportLocation. The same ideas sit under different field names across the two classes,
     * so code converting between them has to pair constants by meaning, not by field name.
     */
    public enum LOCATION {ORIGINAL, CUSTOM, EXPORT}

    public enum OVERWRITE_BEHAVIOUR {RENAME, SKIP, OVERWRITE}

    public enum EXPORT_TYPE {LOCAL, CIFS}

    /**
     * Database or single-table granularity, kept apart from scope, which picks schema alone or
     * schema with data.
     */
    public enum RECOVERY_LEVEL { DATABASE, TABLE}

    public String getSessionUuid() {
        return sessionUuid;
    }

    public SqlRecoveryRequestDto setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public SCOPE getScope() {
        return scope;
    }

    public SqlRecoveryRequestDto setScope(SCOPE scope) {
        this.scope = scope;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public SqlRecoveryRequestDto setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public LOCATION getLocation() {
        return location;
    }

    public SqlRecoveryRequestDto setLocation(LOCATION location) {
        this.location = location;
        return this;
    }

    public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public SqlRecoveryRequestDto setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public EXPORT_TYPE getExportType() {
        return exportType;
    }

    public SqlRecoveryRequestDto setExportType(EXPORT_TYPE exportType) {
        this.exportType = exportType;
        return this;
    }

    public String getExportPath() {
        return exportPath;
    }

    public SqlRecoveryRequestDto setExportPath(String exportPath) {
        this.exportPath = exportPath;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public SqlRecoveryRequestDto setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public SqlRecoveryRequestDto setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
        return this;
    }

    public RECOVERY_LEVEL getRecoveryLevel() {
        return recoveryLevel;
    }

    public SqlRecoveryRequestDto setRecoveryLevel(RECOVERY_LEVEL recoveryLevel) {
        this.recoveryLevel = recoveryLevel;
        return this;
    }

    public String getCustomInstance() {
        return customInstance;
    }

    public SqlRecoveryRequestDto setCustomInstance(String customInstance) {
        this.customInstance = customInstance;
        return this;
    }

    @Override
    public String toString() {
        // Like the file DTO's toString, each field starts on a new line, and string fields are
        // quoted. Unlike that one, no field is skipped here, and the credential is shown as its
        // own toString renders it.
        return "SqlRecoveryRequestDto{" +
                "\nsessionUuid='" + sessionUuid + '\'' +
                ",\n scope=" + scope +
                ",\n paths=" + paths +
                ",\n location=" + location +
                ",\n overwriteBehaviour=" + overwriteBehaviour +
                ",\n exportType=" + exportType +
                ",\n exportPath='" + exportPath + '\'' +
                ",\n credentialDto=" + credentialDto +
                ",\n targetDatabase='" + targetDatabase + '\'' +
                ",\n recoveryLevel=" + recoveryLevel +
                ",\n customInstance='" + customInstance + '\'' +
                '}';
    }
}
