/*
 * Serves file-system detail lookups for global search and refuses free-text search in this
 * category, since search always throws. getDetail turns the vid string into a numeric savepoint
 * id, asks GlobalSearchFileSystemService for the matching detail DTO and wraps it in a
 * FileSystemInfoDetailResponse.
 */
package com.company.product.services.globalsearch.facade.integration.filesystem;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoDetailDto;
import com.company.product.api.services.globalsearch.dto.filesystem.FileSystemInfoDetailResponse;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemService;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchFileSystemIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchFileSystemService globalSearchFileSystemService;

    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        throw new GlobalSearchServiceException("Not supported");
    }

    @Override
    public FileSystemInfoDetailResponse getDetail(String vid, Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        // A null or empty vid yields null rather than an exception, so callers must handle a null
        // response.
        if (StringUtils.isEmpty(vid)) {
            return null;
        }

        // The vid must be a plain decimal number, e.g. "42" becomes 42L; anything else makes
        // Long.valueOf throw NumberFormatException, which is not converted to
        // GlobalSearchServiceException.
        Long fileIndexingSavepointId = Long.valueOf(vid);
        FileSystemInfoDetailDto dto = globalSearchFileSystemService.getDetailById(fileIndexingSavepointId);

        return new FileSystemInfoDetailResponse().setFileSystemInfo(dto);
    }
}
