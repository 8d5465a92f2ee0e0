/*
 * Keeps file index records in the database and their archive files in the "file-indexing-data"
 * storage folder in step. A new index is stored as one FileIndexingSavepoint plus its disk volume
 * rows; cloning copies those rows to a target savepoint under a fresh index uuid and has a writer
 * session copy the archive with a new metadata file. Deletion, by savepoint ids or by repository
 * uuid, always removes archive files first and then the rows via FileIndexingDao. Every file
 * operation uses a new FileSystemIndexWriterSession rooted at the storage folder, and every
 * failure is rethrown wrapped in FileIndexingServiceException.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveCloneRequest;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.indexing.core.model.FileIndexingDiskVolumeInfo;
import com.company.product.services.indexing.core.model.FileIndexingMetadata;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileIndexingService 
{
	@Autowired @Qualifier("AlerterMain")
	private Alerter alerter;
		
	@Autowired @Qualifier("AlerterDump")
	protected Alerter alerterDump;
	@Autowired
	private GenericResolver gr;
	
	/**
	 * Для получения папки хранения данных индексирования
	 */
	@Autowired
	private StorageFolderService storageFolderService;
	
	
	/**
	 * Для выполнения прямых запросов к БД
	 */
	@Autowired 
	private FileIndexingDao fileIndexingDao;
	
	/**
	 * Регистрация папки данных индексирования в хранилище
	 * 
	 * @throws StorageFolderServiceException
	 */
	@PostConstruct
	private void init() throws StorageFolderServiceException {
		// Must happen before getFileIndexingFolder or createWriterSession are used, since both
		// look the folder up by this name.
		storageFolderService.register("file-indexing-data", true, false);
	}
	
	public File getFileIndexingFolder() throws StorageFolderServiceException {
		return storageFolderService.getFolder("file-indexing-data");
	}
	
	/**
	 * rollbackFor Throwable is needed because the method only throws the checked
	 * FileIndexingServiceException, which Spring would otherwise commit on; with it, a failure
	 * saving any volume row also undoes the savepoint row.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class } )
	public FileIndexingSavepoint createSavepoint(CreateSavepointRequest request) throws FileIndexingServiceException {
		try {
			FileIndexingSavepoint fileIndexingSavepoint = new FileIndexingSavepoint()
				.setUuid(request.getIndexUuid())
				.setCreated(request.getSavepointCreated())
				.setJobId(request.getJobId())
				.setJobName(request.getJobName())
				.setSavepointId(request.getSavepointId())
				.setBackupObjectUuid(request.getBackupObjectUuid())
				.setBackupRepositoryUuid(request.getBackupRepositoryUuid())
				.setSize(request.getFileIndexingDataSize());
				
			// The instance returned by the save is the one the volume rows point to below, so the
			// savepoint is saved before them.
			fileIndexingSavepoint = gr.save(fileIndexingSavepoint);	
			
			List<FileIndexingDiskVolumeInfo> diskVolumeInfoList = new ArrayList<FileIndexingDiskVolumeInfo>();
			for (FileIndexingDiskVolumeInfoDto diskDto : request.getFileIndexingDiskVolumeInfoDtos()) {
				FileIndexingDiskVolumeInfo info = new FileIndexingDiskVolumeInfo()
					.setUuid(diskDto.getUuid())
					.setFileIndexingSavepoint(fileIndexingSavepoint)
					.setDriveLabel(diskDto.getDriveLabel())
					.setDriveLetter(diskDto.getDriveLetter())
					.setDriveUuid(diskDto.getDriveUuid());
			
				diskVolumeInfoList.add(info);
			}
				
			gr.save(diskVolumeInfoList);
		
			return fileIndexingSavepoint;
		}
		catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}
	
	public void deleteSavepoint(Collection<Long> savepointIds) throws FileIndexingServiceException {
		try {
			// Not transactional as a whole: each savepoint is handled on its own, so if one fails,
			// the ones before it stay deleted and the rest are not processed.
			alerter.l7info("services.file.indexing.delete.sp.list", savepointIds);
			
			long startTime = System.currentTimeMillis();
			
			int total = 0;
			
			for (Long savepointId : savepointIds) {
				FileIndexingSavepoint fileIndexingSavepoint = getFileIndexingSavepointsBySavepointId(savepointId);
				
				// Savepoints that were never indexed have no row and are skipped without error.
				if (fileIndexingSavepoint == null) {
					continue;
				}
				
				FileSystemIndexWriterSession writerSession = createWriterSession();
				
				// Files go first; if removing them throws, the rows for this savepoint are kept,
				// so the index is still recorded for its remaining files.
				writerSession.deleteFileIndexingArchiveFiles(getFileIndexingFolder(), fileIndexingSavepoint.getUuid(), fileIndexingSavepoint.getBackupRepositoryUuid(), fileIndexingSavepoint.getBackupObjectUuid());
				
				long fileIndexingSavepointId = fileIndexingSavepoint.getId();
				
				alerter.l7info("services.file.indexing.delete.sp", fileIndexingSavepointId);
				
				// The lambda can only capture effectively final locals, so the count is carried
				// out through an AtomicInteger; for 2 volume rows and 1 savepoint row it ends at 3
				// and is added to total.
				AtomicInteger total1 = new AtomicInteger();
				// Volume rows are deleted before their savepoint row, and both deletes go through
				// the same gr.write call.
				gr.write(() -> {
					total1.set(fileIndexingDao.deleteDiskVolumeInfos(fileIndexingSavepointId));
					total1.addAndGet(fileIndexingDao.deleteFileIndexingSavepoint(fileIndexingSavepointId));
				});
				
				total += total1.get();
				
				long elapsedTime = System.currentTimeMillis() - startTime;

				if (elapsedTime > FileIndexingConstants.LOG_TIME_MORE_MILLISECOND)
					alerter.l7info("services.file.indexing.delete.sp.result", total1, elapsedTime);
			}
		
			long elapsedTime = System.currentTimeMillis() - startTime;

			if (elapsedTime > FileIndexingConstants.LOG_TIME_MORE_MILLISECOND)
				alerter.l7info("services.file.indexing.delete.sp.result", total, elapsedTime);
		
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}			
	}
	
	public void deleteSavepointsByRepository(String backupRepositoryUuid) throws FileIndexingServiceException {
		try {
			alerter.l7info("services.file.indexing.delete.repository", backupRepositoryUuid);
			
			long startTime = System.currentTimeMillis();

			FileSystemIndexWriterSession writerSession = createWriterSession();
			
			// Removes the archive files for the whole repository before any row is touched,
			// mirroring the per-savepoint order.
			writerSession.deleteFileIndexingArchiveFiles(getFileIndexingFolder(), backupRepositoryUuid);
					
			// The order inside matters: the volume delete finds its rows through the savepoint
			// rows that the second call removes.
			gr.write(() -> {
				fileIndexingDao.deleteDiskVolumeInfos(backupRepositoryUuid);
				fileIndexingDao.deleteFileIndexingSavepoint(backupRepositoryUuid);
			});
						
			long elapsedTime = System.currentTimeMillis() - startTime;

			if (elapsedTime > FileIndexingConstants.LOG_TIME_MORE_MILLISECOND)
				alerter.l7info("services.file.indexing.delete.repository.result", elapsedTime);
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}			
	}
	
	/**
	 * Rows saved here are rolled back if anything later throws, including the archive copy, so no
	 * target index row is left without its archive.
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class } )
	public void cloneIndex(CloneIndexRequest request) throws FileIndexingServiceException {
		FileSystemIndexWriterSession session = null;
		String indexUuid = null;
		try {
			long sourceSavepointId = request.getSourceSavepointId();
			long targetSavepointId = request.getTargetSavepointId();;
			
			alerter.l7info("services.file.indexing.clone.index", sourceSavepointId);
			
			session = createWriterSession();
			
			FileIndexingSavepoint sourceFileIndexingSavepoint = getFileIndexingSavepointsBySavepointId(sourceSavepointId);
			
			// With no index for the source savepoint the method returns without copying anything
			// and without an error.
			if (sourceFileIndexingSavepoint != null) {
				// The clone gets its own index uuid, so source and target archives never share a
				// name even inside the same folder.
				indexUuid = UUID.randomUUID().toString();
				
				String targetBackupObjectUuid = request.getTargetBackupObjectUuid();
				
				String targetBackupRepositoryUuid = request.getTargetBackupRepositoryUuid();
				
				FileIndexingSavepoint newFileIndexingSavepoint = new FileIndexingSavepoint()
					.setUuid(indexUuid)
					.setCreated(request.getTargetSavepointCreated())
					.setJobId(request.getTargetJobId())
					.setJobName(request.getTargetJobName())
					.setSavepointId(targetSavepointId)
					.setBackupRepositoryUuid(targetBackupRepositoryUuid)
					.setBackupObjectUuid(targetBackupObjectUuid)
					.setSize(sourceFileIndexingSavepoint.getSize());
				
				newFileIndexingSavepoint = gr.save(newFileIndexingSavepoint);
				

				List<FileIndexingDiskVolumeInfo> sourceDiskVolumeInfoList = getFileIndexingDiskVolumeInfos(sourceFileIndexingSavepoint);
				
				List<FileIndexingDiskVolumeInfo> targetDiskVolumeInfoList = new ArrayList<>();
				for (FileIndexingDiskVolumeInfo sourceDiskVolume : sourceDiskVolumeInfoList) {
					String diskUuid = sourceDiskVolume.getUuid();
						
					FileIndexingDiskVolumeInfo targetDiskVolume = new FileIndexingDiskVolumeInfo()
						.setUuid(diskUuid)
						.setFileIndexingSavepoint(newFileIndexingSavepoint)
						.setDriveLabel(sourceDiskVolume.getDriveLabel())
						.setDriveLetter(sourceDiskVolume.getDriveLetter())
						.setDriveUuid(sourceDiskVolume.getDriveUuid());

					targetDiskVolumeInfoList.add(targetDiskVolume);
				}
				
				gr.save(targetDiskVolumeInfoList);
		    	
				// The metadata names the target savepoint, looked up by its id, together with the
				// target job and the request's VM name, not the source's values.
				File metadataFile = createFileIndexingMetadataFile(indexUuid, getSavepointUuid(targetSavepointId), request.getTargetJobId(), request.getTargetJobName(), request.getVmName());
				
				File fileIndexingFolder = getFileIndexingFolder();
				File sourceFileIndexingDataFolder = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder, request.getSourceBackupRepositoryUuid(), request.getSourceBackupObjectUuid());
				File targetFileIndexingDataFolder = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder, request.getTargetBackupRepositoryUuid(), request.getTargetBackupObjectUuid());;
				
				FileIndexingArchiveCloneRequest cloneRequest = new FileIndexingArchiveCloneRequest()
					.setMetadata(metadataFile)
					.setSourceFileIndexingDataFolder(sourceFileIndexingDataFolder)
					.setTargetFileIndexingDataFolder(targetFileIndexingDataFolder)
					.setSourceIndexUuid(sourceFileIndexingSavepoint.getUuid())
					.setTargetIndexUuid(indexUuid);
				
				// Copies the source archive from the source repository and backup object folder
				// into the target folder under the new uuid, using the metadata file built above.
				session.cloneFileIndexingArchive(cloneRequest);
			}
		} 
		catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		} finally {
			// indexUuid is set only after the source index was found, so temp files are cleaned up
			// exactly when a clone was attempted, whether it succeeded or threw.
			if (session != null && indexUuid != null) {
				session.deleteFileIndexingTempFiles(indexUuid, Collections.emptyList());
			}
		}
	}
	
	private String getSavepointUuid(long savepointId) {
		return gr.get(Savepoint.class, savepointId).getUuid();		
	}
	
	/**
	 * Looks the index row up by the backup savepoint id, not by its own id; callers treat null as
	 * no index for that savepoint.
	 */
	private FileIndexingSavepoint getFileIndexingSavepointsBySavepointId(long savepointId) {
		return gr.getSingleByAttribute(
			FileIndexingSavepoint.class,
			null,
			"savepointId", savepointId
		);
	}
	
	private List<FileIndexingDiskVolumeInfo> getFileIndexingDiskVolumeInfos(FileIndexingSavepoint sourceFileIndexingSavepoint) {
		return gr.getMultipleByAttribute(
			FileIndexingDiskVolumeInfo.class,
			null,
			"fileIndexingSavepoint", sourceFileIndexingSavepoint
		);
	}
	
	/**
	 * Serializes the savepoint uuid, job, VM name and short product version to JSON and has a new
	 * writer session write it for indexUuid; the uuid itself is passed alongside, not stored in
	 * the JSON.
	 */
	public File createFileIndexingMetadataFile(String indexUuid, String savepointUuid, long jobId, String jobName, String vmName) throws FileIndexingServiceException {
		try {
			FileIndexingMetadata metadata = new FileIndexingMetadata()
					.setSavepointUuid(savepointUuid)
					.setJobId(jobId)
					.setJobName(jobName)
					.setVmName(vmName)
					.setVersion(VersionService.getProductVersion().getShortVersion());
				
			FileSystemIndexWriterSession session = createWriterSession();
			
			return session.createFileIndexingMetadataFile(indexUuid, SerializationUtils.getSharedGsonInstance().toJson(metadata));
		}
		catch(Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}
	
	public void deleteFileIndexingTempFolder() throws FileIndexingServiceException {
		try {			
			FileSystemIndexWriterSession session = createWriterSession();
			
			session.deleteFileIndexingTempFolder();
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}
	
	/**
	 * The read-only transaction provides the session that the DAO's getCurrentSession call needs.
	 */
	@Transactional(readOnly = true, rollbackFor = { Throwable.class } )
	public long getFileIndexingDataSize() throws FileIndexingServiceException {
		try {
			return fileIndexingDao.getFileIndexingDataSizeBytes();
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}

	
	/**
	 * Each call builds a new session bound to the current storage folder, so operations share no
	 * session state and the folder must already be registered.
	 */
	public FileSystemIndexWriterSession createWriterSession() throws StorageFolderServiceException {
		return new FileSystemIndexWriterSession(alerter, getFileIndexingFolder());
	}
}
