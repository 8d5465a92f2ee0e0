/*
 * Passes backup search and job lookup calls from the integration to GlobalSearchBackupDao. Each
 * method wraps any Throwable, including a GlobalSearchServiceException already thrown by the DAO,
 * in a new GlobalSearchServiceException, so callers receive the original failure as a nested
 * cause.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupService {

  @Autowired
  private GlobalSearchBackupDao globalSearchBackupDao;

  /**
   * The name is passed on as the search text together with the result limit.
   */
  public List<ItemDto> searchByName(String name, int limit)
      throws GlobalSearchServiceException {
    try {
      return globalSearchBackupDao.searchByName(name, limit);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }

  public List<JobItemDto> getJobsUseBackupAsEitherSourceOrTarget(Long boId) throws GlobalSearchServiceException {
    try {
      return globalSearchBackupDao.getJobsUseBackupAsEitherSourceOrTarget(boId);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }
}
