/*
 * Holds the path and advanced options shared by the CIFS and NFS folders; it declares no
 * constructor, so its subclasses fill these fields through the setters.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A folder on a share.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class PluginFolder {
    private String path;
    private String advancedOptions;
}
