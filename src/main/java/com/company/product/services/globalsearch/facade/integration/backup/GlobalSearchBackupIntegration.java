/*
 * Serves the backup category of global search, behind the repositories view permission. search
 * hands the text straight to GlobalSearchBackupService. getDetail decodes the vid into a pair
 * whose second part is the backup id, collects the jobs that use the backup, converts the backup
 * object, counts its savepoints, takes the creation time of the last one, and adds either the
 * repository DTO or the DTO of the last tape cartridge holding the backup. getDetail runs in a
 * read-only transaction, inside which the savepoint and repository associations are read.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.backup.BackupDetailResponse;
import com.company.product.api.services.globalsearch.dto.backup.GlobalSearchBackupObjectDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.facade.TapeCartridgeDtoConverter;
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchBackupIntegration implements GlobalSearchCategoryIntegration {

  @Autowired
  private GenericResolver gr;
  @Autowired
  private GlobalSearchBackupService globalSearchBackupService;
  @Autowired
  private LockService lockService;
  @Autowired
  private BackupDtoConverter backupDtoConverter;
  @Autowired
  private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;
  @Autowired
  private TapeCartridgeService tapeCartridgeService;

  @Override
  @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
  public List<ItemDto> search(String searchText, int limit)
      throws GlobalSearchServiceException {
    try {
      return globalSearchBackupService.searchByName(searchText, limit);
    } catch (Throwable t) {
      // The service already wraps its failures, so the exception seen here nests one
      // GlobalSearchServiceException inside another.
      throw new GlobalSearchServiceException(t);
    }

  }

  @Override
  @Transactional(readOnly = true)
  @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
  public BackupDetailResponse getDetail(String vid, @N
  Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
    try {
      // Only the numeric part of the decoded vid is used below, as the backup id.
      Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
      // Jobs are fetched first; for an id with no backup the DAO returns an empty list here.
      List<JobItemDto> jobs = globalSearchBackupService.getJobsUseBackupAsEitherSourceOrTarget(pair.getTwo());
      BackupObject bo = gr.get(BackupObject.class, pair.getTwo());
      BackupObjectDto boDto = backupDtoConverter.toDto(bo);
      GlobalSearchBackupObjectDto gsBo = new GlobalSearchBackupObjectDto();
      // recPoints is the number of savepoints, for example 3 when the backup has three restore
      // points.
      gsBo.setRecPoints(bo.getSavepoints().size());
      gsBo.setLastPoint(bo.getLastSavepoint().getCreated());
      BackupRepository br = bo.getRepository();
      BackupRepositoryDto brDto = null;
      TapeCartridgeDto tcDto = null;
      // Storage is one of two cases: a backup with a repository is on disk, one without is on
      // tape, the same split the search query uses for storageType.
      if(br != null){
        // only if backup object is on physical disk...
        brDto = backupDtoConverter.toDto(br, DatetimeUtils.getCurrentDatetime());
      }else{
        // For tape storage the cartridge shown is the last one the tape service finds for this
        // backup.
        tcDto = tapeCartridgeDtoConverter.toDto(tapeCartridgeService.getLastCartridgeByBo(bo));
      }

      // The ternaries repeat the branch choice, so at most one of repository and tape cartridge is
      // set in the response.
      return new BackupDetailResponse()
          .setJobs(jobs)
          .setBackupObject(boDto)
          .setGsBackupObject(gsBo)
          .setBackupRepository(br != null ? brDto : null)
          .setTapeCartridge(br == null ? tcDto : null);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }
}
