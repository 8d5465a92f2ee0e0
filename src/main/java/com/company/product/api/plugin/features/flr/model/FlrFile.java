/*
 * A concrete file entry. The three-argument constructor delegates with a null path, so new
 * FlrFile("a.txt", 5L, 0L) has getPath() null.
 */
package com.company.product.api.plugin.features.flr.model;

import lombok.ToString;

@ToString(callSuper = true)
public class FlrFile extends FlrFsObject {

    public FlrFile(String name, Long size, Long modified) {
        this(name, null, size, modified);
    }

    public FlrFile(String name, String path, Long size, Long modified) {
        setName(name);
        setPath(path);
        setSize(size);
        setModified(modified);
    }
}
