/*
 * A true result from this boolean check means stopping has been requested.
 */
package com.company.product.api.plugin.misc.progress;

@FunctionalInterface
public interface StopCheckCallback {

    boolean isStopped();
}
