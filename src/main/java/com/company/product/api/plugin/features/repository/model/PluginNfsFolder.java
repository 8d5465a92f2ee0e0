/*
 * An NFS folder with no fields of its own; its toString includes the inherited path and options.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.ToString;

@ToString(callSuper = true)
public class PluginNfsFolder extends PluginFolder {

    public PluginNfsFolder(String path, String advancedOptions) {
        setPath(path);
        setAdvancedOptions(advancedOptions);
    }
}
