/*
 * Checked exception with no state of its own; its four constructors pass an optional message and
 * cause straight to Exception, so callers must catch or declare it.
 */
package com.company.product.services.job.jobExecution.exceptions;

public class ExecutionQueueFullException
        extends Exception {
    public ExecutionQueueFullException() {
    }

    public ExecutionQueueFullException(String s) {
        super(s);
    }

    public ExecutionQueueFullException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ExecutionQueueFullException(Throwable throwable) {
        super(throwable);
    }
}
