/*
 * Holds the changing state of one file-indexing search: timestamps, progress counters, found
 * items, the running task, a scheduled check job and the search parameters. Lombok generates the
 * accessors and setters that return this for chaining.
 */
package com.company.product.services.globalsearch.facade.filesystem.call;

import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoItemDto;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingTask;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;

import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GlobalSearchFileIndexingData {

    private long updateTime;
    private long timeStartSearch;
    /**
     * Both counters start at 100, so a new object reports processed equal to total before any
     * progress is set.
     */
    private int searchProgressFilesTotal = 100;
    private int searchProgressFilesProcessed = 100;
    /**
     * The TreeSet keeps items in their natural order and keeps only one of any items that compare
     * equal.
     */
    private TreeSet<FileSystemInfoItemDto> foundItems = new TreeSet<>();
    private GlobalSearchFileIndexingTask task;
    private ScheduledFuture checkAliveJob;
    private FileIndexingSearchParamDto searchParamDto = null;

}
