/*
 * A plain enum with no fields; a CommonException carries one value of it.
 */
package com.company.product.api.services.recovery.data;

/**
 * Kinds of failure of a script run on a recovery target.
 */
public enum ExceptionCode {
    DEFAULT,
    DEFAULT_POWER_SHELL,
    FAILED_PARSE_JSON,
    BAD_REQUEST
}
