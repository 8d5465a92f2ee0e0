package com.company.product.api.plugin.plugins.nas.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The file share plugin: backs up CIFS and NFS shares.
 */
public interface NasPlugin extends Plugin {
}
