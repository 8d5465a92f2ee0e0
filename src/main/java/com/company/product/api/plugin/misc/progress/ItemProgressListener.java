/*
 * Callback that reports a running count of found items together with a percent value.
 */
package com.company.product.api.plugin.misc.progress;

/**
 * Receives the number of items found so far and the progress in percent.
 */
@FunctionalInterface
public interface ItemProgressListener {

    void report(int totalFound, int progress);
}
