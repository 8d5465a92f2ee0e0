/*
 * The common base of files, folders and partitions: path, size and modification time, with the
 * name inherited from NamedRestorableItem. All three fields are boxed and may be null.
 */
package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file system object of a file level session. Sizes are in bytes and times in seconds since the
 * epoch.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public abstract class FlrFsObject extends NamedRestorableItem {
    private String path;
    private Long size;
    private Long modified;
}
