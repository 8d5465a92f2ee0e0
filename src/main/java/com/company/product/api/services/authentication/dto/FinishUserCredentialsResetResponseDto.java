/*
 * Returns the username, the outcome as a FINISH_RESULT with a reason text, and canTry with the
 * throttling counters.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of a credentials reset with its token.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FinishUserCredentialsResetResponseDto {

    public enum FINISH_RESULT {
        OK, FAIL_OTHER, FAIL_BLOCKED_WAIT
    }

    private String username;
    private FINISH_RESULT result;
    private String reason;
    private CanTryResponseDto canTry;
}
