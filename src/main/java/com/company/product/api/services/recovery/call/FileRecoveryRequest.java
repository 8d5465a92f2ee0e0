/*
 * Holds a file recovery request as a mutable bean with chained setters. The recovery type,
 * location and overwrite behaviour are enums, so only the listed values can be set.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers files of an agent session into the machine: where they were, or to a local or shared
 * folder.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FileRecoveryRequest {
    private String sessionUuid;
    private List<String> paths;
    private List<FileRecoverPathObjects> pathObjects;
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private LOCATION location;
    /**
     * Left out of the generated toString, so the credential is not printed with the request.
     */
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String path;

    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM
    }

    public enum OVERWRITE_BEHAVIOUR {
        RENAME,
        SKIP,
        OVERWRITE
    }

    /**
     * Unlike ExportRequest.LOCATION, this enum also has LOCAL. The two are separate types and are
     * not interchangeable.
     */
    public enum LOCATION {
        LOCAL,
        CIFS,
        NFS
    }
}
