/*
 * Callback that takes a single progress value, so 5000 means half done.
 */
package com.company.product.api.plugin.misc.progress;

/**
 * Receives progress in hundredths of a percent (10000 = 100%).
 */
@FunctionalInterface
public interface ProgressListener {

    void report(int progress);
}
