/*
 * A single-method interface, so a lambda or method reference can serve as a recovery request's
 * stop callback.
 */
package com.company.product.api.plugin.features.itemrestore.call;

@FunctionalInterface
public interface StopCallback {

    void stop();
}
