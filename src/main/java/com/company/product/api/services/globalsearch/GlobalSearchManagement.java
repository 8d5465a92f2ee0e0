/*
 * Runs global searches across categories. search and list return hits, and getDetail and
 * getListDetail load details for one or more vids within a category. The detail methods are
 * generic in T, so the caller's assignment picks the subtype, and a wrong choice fails only with a
 * ClassCastException at run time. The file system calls start a file index search and report its
 * progress.
 */
package com.company.product.api.services.globalsearch;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.GlobalSearchItemDto;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest2;
import com.company.product.api.services.globalsearch.dto.GlobalSearchResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchProgressResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchRequest;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchResponse;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * Remote API of GlobalSearchFacade; the facade implements it.
 */
public interface GlobalSearchManagement {

    GlobalSearchResponse search(GlobalSearchRequest searchRequest) throws GlobalSearchManagementException;

    <T extends AbstractDetailResponse> T getDetail(String vid, ApiConstants.GLOBAL_SEARCH_CATEGORY category, Integer clientTimeOffsetToUtc)
            throws GlobalSearchManagementException;

    <T extends AbstractDetailResponse> List<T> getListDetail(List<String> vids, ApiConstants.GLOBAL_SEARCH_CATEGORY category,
            Integer clientTimeOffsetToUtc) throws GlobalSearchManagementException;

    /**
     * Takes a GlobalSearchRequest2 and returns a ListResponse, unlike search, which returns a
     * GlobalSearchResponse.
     */
    ListResponse<GlobalSearchItemDto> list(GlobalSearchRequest2 request) throws GlobalSearchManagementException;

    FileIndexingSearchResponse searchFileSystem(FileIndexingSearchRequest request) throws GlobalSearchManagementException;

    /**
     * Takes no argument, so it cannot name which file search it reports on.
     */
    FileIndexingSearchProgressResponse getFileSystemSearchProgress() throws GlobalSearchManagementException;
}
