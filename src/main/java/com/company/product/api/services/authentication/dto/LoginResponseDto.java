/*
 * Answers any login step: the result, a reason, setup flags, the logged user's info and the
 * throttling state.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of a login step.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LoginResponseDto {

    public enum RESULT {
        /**
         * LOGIN_2FA, FAIL_2FA, REQUEST_LOGIN_TWO_FA and REQUEST_SETUP_TWO_FA are separate
         * constants, so a switch over RESULT must handle each of them and every failure kind.
         */
        OK, FAIL_TENANT_DISABLED, FAIL_USER_DISABLED, FAIL_BLOCKED_WAIT, FAIL_OTHER, FAIL_NOT_CONFIGURED, FAIL_DOMAIN_INCORRECT, FAIL_DOMAIN_NOT_REACHABLE, FAIL_USER_NOT_BELONG_TO_ALLOWED_GROUP, LOGIN_2FA, FAIL_2FA, FAIL_EMAIL_NOT_UNIQUE, FAIL_NOT_ALLOW_REMOTE_TENANT, REQUEST_LOGIN_TWO_FA, REQUEST_SETUP_TWO_FA
    }

    private RESULT result;
    private String reason;
    private Boolean firstTime;
    private Boolean productConfigured;
    private UserInfoDto userInfo;
    private CanTryResponseDto canTry;
}
