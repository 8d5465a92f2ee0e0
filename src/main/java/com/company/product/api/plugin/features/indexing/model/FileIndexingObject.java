/*
 * One change record sent through consumeDiskIndex. The added and file flags are primitive
 * booleans, so a record whose setters never ran reads as a removed folder.
 */
package com.company.product.api.plugin.features.indexing.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file or folder added to or removed from a volume since the last indexing.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingObject {
    private String fullName;
    private Long modified;
    private Long size;
    private boolean added;
    private boolean file;
}
