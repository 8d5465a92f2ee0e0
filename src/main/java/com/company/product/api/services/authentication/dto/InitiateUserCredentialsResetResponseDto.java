/*
 * START_RESULT splits success into OK_EMAIL and OK_LOCAL and failure into three kinds. canDoLocal
 * and canTry sit beside the reason text.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of starting a credentials reset.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InitiateUserCredentialsResetResponseDto {

    public enum START_RESULT {
        FAIL_IMPOSSIBLE, FAIL_OTHER, FAIL_BLOCKED_WAIT, OK_EMAIL, OK_LOCAL
    }

    private START_RESULT result;
    private String reason;
    private Boolean canDoLocal;
    private CanTryResponseDto canTry;
}
