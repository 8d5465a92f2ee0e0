/*
 * Contract for the outcome of a plugin call: a result, whether the caller may retry, and a reason
 * with its exception.
 */
package com.company.product.api.plugin.misc.call;

/**
 * Outcome of a plugin call: the result, whether the caller may retry, and the reason of a failure.
 */
public interface ExtendedCallResult {

    enum RESULT {
        OK, FAILED, STOPPED
    }

    enum REASON {
        NONE,
        GENERIC_TRANSPORTER_ERROR,
        HYPERVISOR_DIFFERENTIAL_ERROR,
        SOURCE_DISK_MISSING,
        LAST_SAVEPOINT_CORRUPTED,
        LAST_SAVEPOINT_MISSING,
        INCOMPLETE_BACKUP,
        INCOMPLETE_BACKUP_WITH_FULL,
        INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED,
        INCOMPLETE_BACKUP_WITH_DEVICE_BUSY
    }

    RESULT getResult();

    /**
     * Tells whether the call may be retried.
     */
    boolean canRetry();

    ReasonInfo getReasonInfo();

    /**
     * Pairs a reason with the exception behind it, fixed at construction; both may be null.
     */
    class ReasonInfo {

        private final REASON reason;
        private final Exception exception;

        public ReasonInfo(REASON reason, Exception exception) {
            this.reason = reason;
            this.exception = exception;
        }

        public REASON getReason() {
            return reason;
        }

        public Exception getException() {
            return exception;
        }
    }
}
