/*
 * Holds the enums used by usage bundles; the private constructor prevents instances and final
 * prevents subclasses.
 */
package com.company.product.api.support.productUsageBundle;

/**
 * Names used in product usage bundles.
 */
public final class ProductUsageBundleConstants {

    private ProductUsageBundleConstants() {
    }

    /**
     * How the bundle reaches the server: passed on by the browser, or sent by this server.
     */
    public enum TRANSFER_TYPE {
        BROWSER, SERVER
    }
}
