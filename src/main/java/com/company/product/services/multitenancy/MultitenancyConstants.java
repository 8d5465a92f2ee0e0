/*
 * Holds the master tenant's database id and identifier, which the multitenancy services compare
 * against to tell the master from every other tenant, and the reasons passed along each time a
 * tenant is enabled or disabled.
 */
package com.company.product.services.multitenancy;

/**
 * Holds multitenancy constants only and cannot be instantiated.
 */
public final class MultitenancyConstants {

    private MultitenancyConstants() {}

    /**
     * Database id of the master tenant. Its identifier is "0".
     */
    public static final Long MASTER_TENANT_ID = 0L;

    /**
     * Identifier of the master tenant, the key TenantLocal.getMaster reads.
     */
    public static final String MASTER_TENANT_IDENTIFIER = "0";

    /**
     * Why a tenant is enabled or disabled.
     */
    public enum STATE_CHANGE_REASON {
        /**
         * Product startup or shutdown.
         */
        STARTUP,
        /**
         * A user asked for it.
         */
        MANUAL,
        /**
         * Bundle import.
         */
        IMPORT,
        /**
         * Database switch.
         */
        SWITCH,
        /**
         * Bundle export.
         */
        EXPORT
    }
}
