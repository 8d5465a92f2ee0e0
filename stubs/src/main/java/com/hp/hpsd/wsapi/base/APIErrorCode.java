/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.base;

/**
 * The WSAPI error codes this project tells apart.
 */
public enum APIErrorCode {
    INV_USER_PASS(5), INV_SESS_KEY(6), PERM_DENIED(2), NON_EXISTENT_VOL(23);

    private final Integer code;

    APIErrorCode(int code) {
        this.code = code;
    }

    public Integer integerValue() {
        return code;
    }
}
