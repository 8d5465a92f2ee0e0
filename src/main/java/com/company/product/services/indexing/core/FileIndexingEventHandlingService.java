/*
 * Reacts to backup, savepoint and repository removal events by deleting the matching file index
 * data through FileIndexingService, and clears the indexing temp folder when a tenant is enabled.
 * Each removal handler pulls the savepoint ids or the repository uuid out of its event and passes
 * them straight on. Handlers let FileIndexingServiceException propagate, while the tenant task
 * catches and logs its own errors.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Сервис обработки событий по удалению бэкапов и точек восстановления
 */
@Service
public class FileIndexingEventHandlingService implements TenantLifecycleAware {

	@Autowired @Qualifier("AlerterMain")
	private Alerter alerter;
	
	@Autowired
	private FileIndexingService fileIndexingService;
	
	@Autowired
	private TaskExecutorService taskExecutorService;
	
	@PostConstruct
	private void init() {
		alerter.addListenersForInstance(this);
	}
	
	@Override
	public void tenantEnable(TenantLifecycleRequest request) {
		// The cleanup is queued as a system task for the enabled tenant's id rather than run
		// inline, so tenant enabling does not wait on file deletion.
		taskExecutorService.queue(
			Lang.get("services.file.indexing.delete.all.temp.folders"),
			BasicAccountInfo.createSystem(request.getTid()), 
			factory -> {
				// A failure is logged and swallowed here, so a temp folder that cannot be removed
				// does not make the queued task itself fail.
				try {
					fileIndexingService.deleteFileIndexingTempFolder();
				}
				catch(Exception e) {
					alerter.error(e);
				}				
			});
	}
	
	@EventListener
	private void onSavepointBulkRemovedEvent(SavepointBulkRemovedEvent event) throws FileIndexingServiceException {
		List<Long> spIds = event.getSpIds();
		
		fileIndexingService.deleteSavepoint(spIds);
	}
	
	@EventListener
	private void onSavepointRemovedEvent(SavepointRemovedEvent event) throws FileIndexingServiceException {
		List<Long> spIds = event.getSpIdList();
		
		fileIndexingService.deleteSavepoint(spIds);
	}
	
	@EventListener
	private void onBackupObjectBulkRemovedEvent(BackupObjectBulkRemovedEvent event) throws FileIndexingServiceException {
		List<Long> spIds = event.getSavepointIdList();
		
		// When the objects are removed as part of removing their repository, nothing is deleted
		// here; onBackupRepositoryRemovedEvent then deletes all index files and rows of that
		// repository by its uuid.
		if (!event.isBeforeRepositoryRemoval())
			fileIndexingService.deleteSavepoint(spIds);
	}
	
	@EventListener
	private void onBackupRepositoryRemovedEvent(BackupRepositoryRemovedEvent event) throws FileIndexingServiceException {				
		// Removes every index archive and row of the repository at once instead of going savepoint
		// by savepoint.
		fileIndexingService.deleteSavepointsByRepository(event.getBackupRepositoryUuid());
	}
	
	@EventListener
	private void onBackupObjectRemovedEvent(BackupObjectRemovedEvent event) throws FileIndexingServiceException {				
		List<Long> spIds = event.getSavepointIdList();
		
		fileIndexingService.deleteSavepoint(spIds);
	}
	
	
	
	
	
	
}
