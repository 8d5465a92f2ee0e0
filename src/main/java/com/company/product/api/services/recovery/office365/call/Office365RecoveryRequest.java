/*
 * Holds a Microsoft 365 recovery request as a bean with chained setters. The account is named by
 * an id string rather than a credential object, and the generated toString prints every field.
 */
package com.company.product.api.services.recovery.office365.call;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers Microsoft 365 items of a session with the credentials of an account: to their mailbox,
 * site or team, to another one, or exported.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Office365RecoveryRequest {
    private String sessionUuid;
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private List<String> items;
    private String accountVid;
    private String targetMailboxId;
    private String targetLocationId;
    /**
     * A free-form string map, so its keys are not checked here, and it stays null until set.
     */
    private Map<String, String> office365TeamsRecoveryParameters;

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
}
