/*
 * Identifies a drive by its uuid and path, with an optional index within a library.
 */
package com.company.product.api.plugin.features.tape.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A drive; the index is its place in a library, and null for a standalone drive.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class PluginTapeDriveIdentifier {
    private String uuid;
    private String path;
    private Integer index;

    /**
     * Standalone form, delegating with a null index.
     */
    public PluginTapeDriveIdentifier(String uuid, String path) {
        this(uuid, path, null);
    }

    /**
     * Library form, where the index places the drive among the library's drives.
     */
    public PluginTapeDriveIdentifier(String uuid, String path, Integer index) {
        this.uuid = uuid;
        this.path = path;
        this.index = index;
    }
}
