/*
 * Holds an Active Directory recovery request as a bean with chained setters. Four enums fix the
 * recovery type, overwrite behaviour, location and user password handling, and toString omits the
 * credential.
 */
package com.company.product.api.services.recovery.msad.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers Active Directory objects of an agent session: back into the directory, or exported to a
 * local or shared folder.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MsAdRecoveryRequest {
    private String sessionUuid;
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private LOCATION location;
    private List<String> items;
    /**
     * Excluded from toString, so printing the request leaves the credential out.
     */
    @ToString.Exclude
    private CredentialDto credentialDto;
    private String path;
    private String databasePath;
    private USER_PASSWORD userPassword;
    /**
     * This and msadStop are primitive flags, so both are false when not set.
     */
    private boolean ditRecovery;
    private boolean msadStop;

    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    public enum OVERWRITE_BEHAVIOUR {
        RENAME,
        SKIP,
        OVERWRITE
    }

    /**
     * Offers only LOCAL and CIFS, with no NFS value.
     */
    public enum LOCATION {
        LOCAL,
        CIFS
    }

    public enum USER_PASSWORD {
        ORIGINAL,
        DISABLED,
        CHANGE
    }
}
