/*
 * With one method, it can be written as a lambda.
 */
package com.company.product.services.core.progress;

/**
 * Tells a running operation whether it has been asked to stop. Long running code polls it at its
 * checkpoints.
 */
public interface StopListener {
    boolean isStopped();
}
