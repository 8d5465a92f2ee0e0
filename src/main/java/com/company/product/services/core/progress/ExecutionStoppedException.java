/*
 * Checked, so every caller of a checkpoint must handle or pass on a stop; the no-argument form has
 * a fixed message.
 */
package com.company.product.services.core.progress;

/**
 * Thrown at a checkpoint once the operation has been asked to stop.
 */
public class ExecutionStoppedException extends Exception {

    public ExecutionStoppedException() {
        super("Execution stopped");
    }

    public ExecutionStoppedException(String message) {
        super(message);
    }
}
