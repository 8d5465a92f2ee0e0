package com.company.product.api.services.productusage;

/**
 * Remote API of product usage bundles.
 */
public interface ProductUsageManagement {
}

