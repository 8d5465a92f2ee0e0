/*
 * Service step between the backup repository integration and its DAO: it passes the name and limit
 * on unchanged and rewraps any Throwable, so a DAO exception arrives wrapped once more.
 */
package com.company.product.services.globalsearch.facade.integration.repository;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupRepositoryService {
  @Autowired
  private GlobalSearchBackupRepositoryDao globalSearchBackupRepositoryDao;

  public List<ItemDto> searchByName(String name, int limit) throws GlobalSearchServiceException {
    try {
      return globalSearchBackupRepositoryDao.searchByName(name, limit);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }
}
