/*
 * Keeps separate failure counts and wait times for password tries and for second-factor tries.
 * Every field is boxed, so any of them can be null.
 */
package com.company.product.api.services.authentication.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Throttling state of the caller for password logins and for second factors.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CanTryResponseDto {
    private Boolean isLogin;
    private Boolean isPossible;
    private Integer failedAttempts;
    private Integer waitTimeLeft;
    private Boolean isPossible2fa;
    private Integer failedAttempts2fa;
    private Integer waitTimeLeft2fa;
}
