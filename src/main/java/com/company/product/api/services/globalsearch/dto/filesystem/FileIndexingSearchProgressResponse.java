/*
 * Holds plain counters and a flag with chained setters. Nothing here links filesProcessed to
 * filesTotal or to finished, so whoever fills it must keep them consistent.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Progress of the running file search: the indexes searched out of all, the files found, and
 * whether the search is over.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingSearchProgressResponse {
    private int filesTotal;
    private int filesProcessed;
    private int foundCount;
    private boolean finished;
}
