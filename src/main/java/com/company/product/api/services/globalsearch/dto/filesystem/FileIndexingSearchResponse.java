/*
 * total is its own int, not derived from items, so it can exceed items.size() when more matches
 * lie beyond the page. progress reports the search state alongside the page.
 */
package com.company.product.api.services.globalsearch.dto.filesystem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A page of the files found so far, with the total found and the progress of the search.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingSearchResponse {
    private List<FileSystemInfoItemDto> items;
    private int total;
    private FileIndexingSearchProgressResponse progress;
}
