/*
 * A folder entry that extends FlrFile with child entries, so folders can nest inside folders.
 */
package com.company.product.api.plugin.features.flr.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class FlrFolder extends FlrFile {
    private FlrFile[] children;

    /**
     * Takes primitive longs, so a folder's size and modified are never null, unlike the Long
     * arguments to FlrFile.
     */
    public FlrFolder(String name, long size, long modified, FlrFile[] children) {
        this(name, null, size, modified, children);
    }

    public FlrFolder(String name, String path, long size, long modified, FlrFile[] children) {
        super(name, path, size, modified);
        this.children = children;
    }
}
