/*
 * A single volume in an IndexFilesRequest. The constructor stores the skipped folders list as
 * given, so an empty list skips nothing, and later changes to that list show through.
 */
package com.company.product.api.plugin.features.indexing.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One volume to index: its uuid, the path it is reached by and the folders to leave out.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingTask {
    private String volumeUuid;
    private String path;
    private List<String> skippedFolders;

    public FileIndexingTask(String volumeUuid, String path, List<String> skippedFolders) {
        this.volumeUuid = volumeUuid;
        this.path = path;
        this.skippedFolders = skippedFolders;
    }
}
