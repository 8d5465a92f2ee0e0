/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.accessor;

/**
 * An error answer of the WSAPI: its code and description, and the HTTP status it came with.
 */
@SuppressWarnings("serial")
public class APIException extends Exception {

    public static class Error {
        public Integer code;
        public String desc;
    }

    private final Error error;
    private final int httpStatus;

    public APIException(Error error, int httpStatus) {
        super(error == null ? "HTTP " + httpStatus : error.code + ": " + error.desc);
        this.error = error == null ? new Error() : error;
        this.httpStatus = httpStatus;
    }

    public Error getError() {
        return error;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
