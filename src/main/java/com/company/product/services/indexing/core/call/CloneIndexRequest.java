/*
 * Carries the identifiers for cloning an index from a source savepoint, repository and backup
 * object to a target job, savepoint, storage and backup object. Lombok setters return this, so
 * calls chain.
 */
package com.company.product.services.indexing.core.call;

import lombok.Data;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class CloneIndexRequest {

    private long targetJobId;
    private String targetJobName;
    private String vmName;

    private DateTime targetSavepointCreated;
    private String targetStorageVid;
    private long targetSavepointId;
    private long sourceSavepointId;

    private String sourceBackupRepositoryUuid;
    private String sourceBackupObjectUuid;
    private String targetBackupRepositoryUuid;
    private String targetBackupObjectUuid;
}
