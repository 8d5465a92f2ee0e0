/*
 * Holds a SQL Server recovery request as a bean with chained setters. Five one-line enums give the
 * scope, location, overwrite behaviour, export type and recovery level, and toString omits the
 * credential.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers SQL Server databases or tables of an agent session: to their instance, to another
 * instance, or exported to a local or shared folder.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SqlRecoveryRequest {
    private String sessionUuid;
    private SCOPE scope;
    private List<String> paths;
    private LOCATION location;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private EXPORT_TYPE exportType;
    private String exportPath;
    /**
     * Excluded from the generated toString, so the credential is not shown when the request is
     * printed.
     */
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String targetDatabase;
    private RECOVERY_LEVEL recoveryLevel;
    private String customInstance;

    public enum SCOPE {SCHEMA, SCHEMA_DATA}

    public enum LOCATION {ORIGINAL, CUSTOM, EXPORT}

    public enum OVERWRITE_BEHAVIOUR {RENAME, SKIP, OVERWRITE}

    /**
     * Offers only LOCAL and CIFS, with no NFS value, unlike the file and export requests.
     */
    public enum EXPORT_TYPE {LOCAL, CIFS}

    public enum RECOVERY_LEVEL {DATABASE, TABLE}
}
