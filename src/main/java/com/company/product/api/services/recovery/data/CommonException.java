/*
 * An unchecked exception that carries a code, so callers need not declare it.
 */
package com.company.product.api.services.recovery.data;

import lombok.Getter;

/**
 * Unchecked failure of a script run on a recovery target, with the kind of failure.
 */
@Getter
@SuppressWarnings("serial")
public class CommonException extends RuntimeException {
    /**
     * This is final and set in both constructors, so it is never reassigned. It can still be null
     * if a caller passes null.
     */
    private final ExceptionCode code;

    public CommonException(ExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public CommonException(ExceptionCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}
