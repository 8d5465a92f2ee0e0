/*
 * Has one String field, so nothing here records which of the three code kinds was sent.
 */
package com.company.product.api.services.authentication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Second step of a login: the code of the authenticator app, of an e-mail or a backup code.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LoginTwoFaRequest {
    private String keyCode;
}
