/*
 * Describes one file-indexing savepoint: its id, creation time, index UUID and backup repository
 * and object references. Lombok supplies the accessors and chained setters.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode(of = {"fileIndexingSavepointId", "indexUuid", "backupRepositoryUuid", "backupObjectUuid"})
public class FileIndexingSavepointDto {

    private long fileIndexingSavepointId;
    private long fileIndexingSavepointCreated;
    private String indexUuid;
    private long backupObjectId;
    private long backupRepositoryId;
    private String backupRepositoryUuid;
    private String backupObjectUuid;
    private long savepointId;

}
