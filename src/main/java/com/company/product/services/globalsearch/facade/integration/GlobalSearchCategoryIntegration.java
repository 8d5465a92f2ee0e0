package com.company.product.services.globalsearch.facade.integration;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring component contract for one global search category; each category's implementation
 * supplies its own search and detail lookup.
 */
@Service
public interface GlobalSearchCategoryIntegration {

  /**
   * In the backup implementation, count is passed on as the query limit, and any failure is
   * wrapped in GlobalSearchServiceException.
   */
  List<ItemDto> search(String searchText, int count) throws GlobalSearchServiceException;

  /**
   * Return information about selected object. Exact type of returned object depends on category. Ex: Integration for
   * Job category should return job information.
   *
   * @param vid
   * @param clientTimeOffsetToUtc to calculate when the user is on some different time...
   * @return {@link JobDetailResponse}, {@link BackupDetailResponse}, {@link ReplicaDetailResponse}, {@link
   * SourceDetailResponse}, {@link ProtectedItemDetailResponse} or {@link UnprotectedItemDetailResponse}
   * @throws GlobalSearchServiceException
   */
  <T extends AbstractDetailResponse> T getDetail(String vid, @N Integer clientTimeOffsetToUtc)
      throws GlobalSearchServiceException;

}
