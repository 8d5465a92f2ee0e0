/*
 * Read-only facts about the host build and instance, plus a File the plugin can use for local
 * storage.
 */
package com.company.product.api.plugin.factory.services.metadata;

import java.io.File;

/**
 * Facts about the host product that a plugin reports or stores.
 */
public interface ProductMetadata {

    String getProductCompany();

    String getProductName();

    String getVersion();

    String getShortVersion();

    String getBuild();

    File getPluginLocalStorage();

    String getProductInstanceUuid();

    String getUserAgent();
}
