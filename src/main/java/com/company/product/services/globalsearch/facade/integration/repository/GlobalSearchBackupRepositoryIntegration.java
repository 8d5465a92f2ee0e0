/*
 * Backup repository category of global search: returns name matches and the detail view of one
 * repository. Search goes from here to GlobalSearchBackupRepositoryService, then to the DAO and
 * its query builder. getDetail turns a vid into a numeric id, loads the BackupRepository through
 * the generic resolver and copies its capacity, space, compression, deduplication, transporter and
 * location fields into a BackupRepositoryInfoDto. Both methods carry the same @Secured permission,
 * and both wrap any Throwable in GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.repository.BackupRepositoryDetailResponse;
import com.company.product.api.services.globalsearch.dto.repository.BackupRepositoryInfoDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchBackupRepositoryIntegration implements GlobalSearchCategoryIntegration {
  @Autowired
  private GenericResolver gr;
  @Autowired
  private GlobalSearchBackupRepositoryService globalSearchBackupRepositoryService;

  @Override
  @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
  public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
    try {
      // The service and DAO below also wrap failures, so an error from the query can arrive
      // wrapped several times.
      return globalSearchBackupRepositoryService.searchByName(searchText, limit);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }

  @Override
  @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
  public BackupRepositoryDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc)
      throws GlobalSearchServiceException {
    try {
      // The vid splits into a pair, and only its second element, the numeric id, is used to find
      // the repository.
      Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
      BackupRepository br =
          gr.get(BackupRepository.class, pair.getTwo());
      // The transporter host can be null, so the transporter name and id are set to null in that
      // case.
      TransporterHost transporterHost = br.getTransporterHost();
      // Compression is converted to the API enum through DtoHelperService, the type becomes its
      // string form, and a missing container gives a null container name.
      BackupRepositoryInfoDto dto = new BackupRepositoryInfoDto()
          .setAllocated(br.getAllocated())
          .setSize(br.getCapacity())
          .setFree(br.getFreeSpace())
          .setConsumed(br.getConsumedSpace())
          .setAttached(br.getStateInfo().getAttached())
          .setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
          .setDeduplication(br.getDeduplication())
          .setCompressionRatio(br.getCompressionRatio())
          .setDeduplicationRatio(br.getDeduplicationRatio())
          .setTransporterName(transporterHost == null ? null : transporterHost.getName())
          .setTransporterId(transporterHost == null ? null : transporterHost.getId())
          .setPath(br.getPathDesired())
          .setType(br.getType().toString())
          .setBucketName(br.getBucketName())
          .setContainer(br.getContainer() == null ? null : br.getContainer().getName());
      return new BackupRepositoryDetailResponse()
          .setBackupRepositoryInfo(dto);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }
}
