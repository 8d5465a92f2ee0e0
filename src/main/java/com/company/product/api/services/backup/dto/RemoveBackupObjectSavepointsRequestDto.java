/*
 * Request carrying the savepoints to delete, grouped under the backup object each belongs to. Its
 * setters chain.
 */
package com.company.product.api.services.backup.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Savepoints to remove: savepoint vids by backup object vid.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveBackupObjectSavepointsRequestDto {
    /**
     * Keys are backup object vids and values the savepoint vids under each. The map is stored as
     * set, without copying.
     */
    private Map<String, List<String>> savepoints;
}
