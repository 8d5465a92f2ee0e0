/*
 * Returned by create, open, attach and getBasicStats. toString omits the inherited status fields
 * because callSuper is not set.
 */
package com.company.product.api.plugin.features.repository.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The repository's identity and space figures. Sizes are in bytes.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryQueryResponse extends RepositoryResponse {
    private String uuid;
    /**
     * Lombok also generates isMetadataBackup, and hasMetadataBackup returns the same value.
     */
    private boolean metadataBackup;
    private Long freeSize;
    private Long allocatedSize;
    private Long totalSize;
    private Double deduplicationRatio;
    private Double compressionRatio;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    private Boolean objectLockSupported;
    private DateTime repositoryTime;

    /**
     * True when the location holds a backup of the repository metadata that can be reverted to.
     */
    public boolean hasMetadataBackup() {
        return metadataBackup;
    }
}
