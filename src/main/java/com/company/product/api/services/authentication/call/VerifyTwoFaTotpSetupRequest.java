/*
 * Sends the secret key together with the code, both as plain Strings, with chained Lombok setters.
 */
package com.company.product.api.services.authentication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A code of the authenticator app checked against the secret key being set up.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VerifyTwoFaTotpSetupRequest {
    private String keyCode;
    private String secretKey;
}
