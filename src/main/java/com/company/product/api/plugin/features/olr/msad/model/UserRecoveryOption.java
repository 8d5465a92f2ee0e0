/*
 * Download option carrying three independent choices, each an enum whose NOT_DEFINED value sets
 * nothing and whose other value asks for one specific action.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How a recovered user account is set up.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class UserRecoveryOption implements OlrDownloadRequest.DownloadOption {
    private PASSWORD_TYPE passwordType;
    private ACCOUNT_STATE accountState;
    private PASSWORD_CHANGE_ON_LOGON passwordChangeOnLogon;

    /**
     * All three values are passed by position, and the constructor does not check for null, so a
     * null enum is kept as is rather than turned into NOT_DEFINED.
     */
    public UserRecoveryOption(PASSWORD_TYPE passwordType, ACCOUNT_STATE accountState, PASSWORD_CHANGE_ON_LOGON passwordChangeOnLogon) {
        this.passwordType = passwordType;
        this.accountState = accountState;
        this.passwordChangeOnLogon = passwordChangeOnLogon;
    }

    public enum PASSWORD_TYPE {
        NOT_DEFINED,
        GENERATE_RANDOM
    }

    public enum ACCOUNT_STATE {
        NOT_DEFINED,
        DISABLE
    }

    public enum PASSWORD_CHANGE_ON_LOGON {
        NOT_DEFINED,
        ENABLE
    }
}
