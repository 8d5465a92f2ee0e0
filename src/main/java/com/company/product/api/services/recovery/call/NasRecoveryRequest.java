/*
 * Holds a NAS recovery request as a bean with chained setters. The recovery type chooses between
 * original, custom and export, and the toString leaves out the credential.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers the selected files of a NAS session to their share, to another share or exports them.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class NasRecoveryRequest {
    private String sessionUuid;
    private RECOVERY_TYPE recoveryType;
    private List<String> selectedPaths;
    private String pathToTheShare;
    /**
     * Excluded from toString, so printing the request never shows the credential.
     */
    @ToString.Exclude
    private CredentialDto credential;
    private String resultingFilename;
    /**
     * This is boxed, so it may be null when no client offset is sent.
     */
    private Integer clientTimeOffsetToUtc;

    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }
}
