/*
 * Carries the file search parameters as plain fields. fromDate, toDate, clientTimeOffsetToUtc and
 * backupObjectIds are references that may be null. start and count are ints that read zero until
 * set, so both must be set explicitly.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Search of the indexed files of backups whose path contains the search text, in the savepoints
 * made between the dates (either may be left open) of the given backups (all when empty). The
 * found files are returned from start, count at a time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingSearchRequest {
    private String searchText;
    private DateTime fromDate;
    private DateTime toDate;
    private Integer clientTimeOffsetToUtc;
    private List<String> backupObjectIds;
    private int start;
    private int count;
}
