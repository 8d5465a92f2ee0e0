/*
 * Has only two outcomes, OK or FAILED. A null result means the field was never set.
 */
package com.company.product.api.services.authentication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Result of an authenticator app setup check.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VerifyTwoFaTotpSetupResponse {

    public enum RESULT {
        OK, FAILED
    }

    private RESULT result;
}
