/*
 * Holds the parameters of an export as a mutable bean with chained setters. The generated toString
 * prints every field except the credential.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Exports items of a session to a CIFS or NFS share, as a zip file named for the time of the client.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ExportRequest {
    private String sessionUuid;
    private LOCATION location;
    private List<String> paths;
    private List<FileRecoverPathObjects> pathObjects;
    private String path;
    /**
     * Excluded from the generated toString, so logging the request does not print the credential.
     */
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String advancedOptions;
    /**
     * This is boxed, so it stays null when no client offset is given.
     */
    private Integer clientTimeOffsetToUtc;

    public enum LOCATION {
        CIFS,
        NFS
    }
}
