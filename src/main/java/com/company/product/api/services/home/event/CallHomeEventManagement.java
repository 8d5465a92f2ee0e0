package com.company.product.api.services.home.event;

/**
 * Remote API of call-home event bundles.
 */
public interface CallHomeEventManagement {
}

