/*
 * Bundles an indexing folder, a list of files, and repository, object and index identifiers into a
 * Lombok bean with chained setters.
 */
package com.company.product.services.indexing.core.call;

import java.io.File;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingArchiveDataRequest {

    private File fileIndexingFolder;
    private String backupRepositoryUuid;
    private String backupObjectUuid;
    private String indexUuid;
    private List<File> files;

}
