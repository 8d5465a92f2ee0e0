package com.company.product.api.services.home.updateCheck;

/**
 * Remote API of the update check.
 */
public interface UpdateCheckManagement {
}

