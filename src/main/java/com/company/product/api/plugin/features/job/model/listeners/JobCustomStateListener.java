/*
 * The state arrives as a raw byte array, so its contents are opaque to the listener.
 */
package com.company.product.api.plugin.features.job.model.listeners;

public interface JobCustomStateListener {

    /**
     * Stores the state the plugin needs on its next run of the same job object.
     */
    boolean report(byte[] customState);
}
