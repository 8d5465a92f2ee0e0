/*
 * Groups a metadata file, source and target data folders, and source and target index identifiers
 * into one Lombok bean with chained setters.
 */
package com.company.product.services.indexing.core.call;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingArchiveCloneRequest {

    private File metadata;
    private File sourceFileIndexingDataFolder;
    private File targetFileIndexingDataFolder;
    private String sourceIndexUuid;
    private String targetIndexUuid;

}
