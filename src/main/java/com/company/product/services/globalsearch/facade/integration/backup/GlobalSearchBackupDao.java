/*
 * Finds backup objects by name for global search and lists the jobs that use a given backup.
 * searchByName runs a GlobalSearchBackupQueryBuilder with the text and limit, then loads each
 * hit's BackupObject by uuid and attaches tape state (incomplete backups and lock reasons) as the
 * item's specific info. getJobsUseBackupAsEitherSourceOrTarget resolves the backup by id, turns it
 * into a vid and runs native SQL over job objects whose source or target is that vid. Both use the
 * current Hibernate session, so a session must be bound when they are called, and both wrap any
 * Throwable in GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.backup.dto.TapeCartridgeStateDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.backup.query.search.GlobalSearchBackupQueryBuilder;
import com.company.product.services.globalsearch.facade.query.jobs.JobItemResultTransformer;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.backup.facade.TapeBackupDtoConverter;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalSearchBackupDao {

  @Autowired
  private IntegrationLocatorService integrationLocatorService;
  @Autowired
  private SessionFactory sessionFactory;
  @Autowired
  private IntegrationLocatorService locatorService;
  @Autowired
  private GenericResolver gr;
  @Autowired
  private TapeBackupDtoConverter tapeBackupDtoConverter;

  public List<ItemDto> searchByName(String searchText, int limit) throws GlobalSearchServiceException {
    try {
      // A new builder is made on every call; limit and text are set before getResults runs the
      // query.
      List<ItemDto> itemDtos = new GlobalSearchBackupQueryBuilder(locatorService, sessionFactory)
          .setLimit(limit).setSearchText(searchText).getResults();

      // set specific tape reason info...
      for (ItemDto itemDto : itemDtos) {
        // One lookup per result, so N hits cost N extra queries; the uuid links the search row
        // back to its entity.
        BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, "uuid", itemDto.getUuid());
        TapeCartridgeStateDto dto = new TapeCartridgeStateDto();
        TapeBackupObjectDto tapeBackupObjectDto = tapeBackupDtoConverter.toDto(bo, null);
        // Only two tape fields are copied into the item; the rest of the converted tape DTO is
        // discarded.
        dto.setIncompleteBackups(tapeBackupObjectDto.isIncompleteBackups()).setLockReasons(tapeBackupObjectDto.getLockReasons());
        itemDto.setSpecificInfo(dto);
      }
      return itemDtos;
    } catch (Throwable t) {
      // Throwable, not just Exception, is caught, so errors also reach the caller as
      // GlobalSearchServiceException.
      throw new GlobalSearchServiceException(t);
    }
  }

  @SuppressWarnings({"unchecked"})
  public List<JobItemDto> getJobsUseBackupAsEitherSourceOrTarget(Long boId) throws
      GlobalSearchServiceException {
    try {

      Identifiable bo = InventoryUtils.get(gr, ResourceConstants.TYPE.BACKUP_OBJECT, boId);

      // An unknown id gives an empty job list, not an exception.
      if (bo == null) {
        //TODO: throw exception
        return new ArrayList<>();
      }
      // Native SQL on table names; the single named parameter boVid is matched against both the
      // target and the source column, and rows come back sorted by job name.
      String sql = "select j.id, j.name, j.hvType, j.type " +
          "from JobObjects as jo, Jobs as j " +
          "where jo.jobid = j.id and " +
          "(jo.TargetVid = :boVid or jo.SourceVid = :boVid) " +
          "order by j.name";


      Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
      query.setParameter("boVid", InventoryTypeService.toVid(bo));
      // Each row (id, name, hvType, type) is mapped to a JobItemDto by JobItemResultTransformer.
      return query.setResultTransformer(new JobItemResultTransformer()).list();
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }

}
