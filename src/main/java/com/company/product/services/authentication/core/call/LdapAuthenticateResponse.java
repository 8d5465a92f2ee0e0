/*
 * Result of authenticating against LDAP, made only through the static factories because the
 * constructor is private; success carries the LdapConnection with no reason, while each failure
 * carries a reason and a null connection.
 */
package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.ldap.dto.LdapConnection;

public class LdapAuthenticateResponse {

    /**
     * Failures are split so callers can tell an unreachable domain controller apart from bad
     * credentials and from any other error.
     */
    public enum RESULT {SUCCESS, FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE, FAIL_INVALID_USERNAME_OR_PASSWORD, FAIL_OTHER}

    private RESULT result;
    private String reason;
    private LdapConnection connection;

    private LdapAuthenticateResponse(RESULT result, String reason, LdapConnection connection) {
        this.result = result;
        this.reason = reason;
        this.connection = connection;
    }

    public static LdapAuthenticateResponse success(LdapConnection connection) {
        return new LdapAuthenticateResponse(RESULT.SUCCESS, null, connection);
    }

    public static LdapAuthenticateResponse failDcNotReachable(String reason) {
        return new LdapAuthenticateResponse(RESULT.FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE, reason, null);
    }

    public static LdapAuthenticateResponse failInvalidUsernameOrPassword(String reason) {
        return new LdapAuthenticateResponse(RESULT.FAIL_INVALID_USERNAME_OR_PASSWORD, reason, null);
    }

    public static LdapAuthenticateResponse failOther(String reason) {
        return new LdapAuthenticateResponse(RESULT.FAIL_OTHER, reason, null);
    }

    public String getReason() {
        return reason;
    }

    public RESULT getResult() {
        return result;
    }

    public LdapConnection getConnection() {
        return connection;
    }

    /**
     * True only for SUCCESS; result is never null because every factory passes a constant.
     */
    public boolean isSuccess() {
        return RESULT.SUCCESS.equals(result);
    }
}
