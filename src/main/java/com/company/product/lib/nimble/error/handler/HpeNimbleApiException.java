/*
 * An unchecked exception that carries an ExceptionType next to the answer body, so callers can
 * branch on the kind of failure. The accessor also uses INTERNAL_ERROR for answers it cannot read.
 */
package com.company.product.lib.nimble.error.handler;

import lombok.Getter;

/**
 * A failed call of the REST API, classified by the HTTP status it answered with.
 */
@Getter
@SuppressWarnings("serial")
public class HpeNimbleApiException extends RuntimeException {

    public enum ExceptionType {
        UNAUTHENTICATED, UNAUTHORIZED, NOT_FOUND, SERVICE_UNAVAILABLE, BAD_REQUEST, INTERNAL_ERROR;

        /**
         * 401 is a wrong user or password, 403 a missing permission; 502 to 504 mean the group
         * does not answer.
         */
        public static ExceptionType fromStatus(int status) {
            // Other 4xx statuses fall to BAD_REQUEST and everything else to INTERNAL_ERROR: 409
            // gives BAD_REQUEST, 500 and 501 give INTERNAL_ERROR, and 503 gives
            // SERVICE_UNAVAILABLE.
            switch (status) {
                case 401:
                    return UNAUTHENTICATED;
                case 403:
                    return UNAUTHORIZED;
                case 404:
                    return NOT_FOUND;
                case 502:
                case 503:
                case 504:
                    return SERVICE_UNAVAILABLE;
                default:
                    return status >= 400 && status < 500 ? BAD_REQUEST : INTERNAL_ERROR;
            }
        }
    }

    private final ExceptionType type;

    public HpeNimbleApiException(ExceptionType type, String message) {
        super(message);
        this.type = type;
    }
}
