/*
 * Implements the plugin RepositoryService without storing any backup data. Every call reads the
 * repository's metadata file through getMetadata, changes the in-memory BackupEmulatorMetadata and
 * stores it again through updateRepo, which keeps a .bak copy while it writes. getLocation decides
 * which folder a call works in, so all methods given the same repository description see the same
 * file. Self-backups are the only real payload: they are kept as plain files beside the metadata
 * and tracked as savepoints. The LOCKED and DETACHED sets are static, so every instance in the
 * process shares them, and they start empty on each run.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.call.UpdateSavepointMetadataRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.emulation.flr.FlrEmulatedSession;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.nas.NasEmulatedFlrSession;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Emulated backup repository. No backup data is stored: each repository keeps only its
 * BackupEmulatorMetadata (the backup objects and their savepoints) as a JSON file in its
 * location, so that job runs, repository discovery and recovery sessions see the same backups.
 * A local repository's location is its path; any other repository is kept under the plugin
 * storage, in a folder named after its type and path. Locks and the detached state live in this
 * process only.
 */
public class UniversalRepositoryServiceEmulator implements RepositoryService
{
	/**
	 * The presence of this file inside the location is what makes a folder count as a repository
	 * for create, destroy and getMetadata.
	 */
	public static final String METADATA_FILE_NAME = "backup-emulator-metadata.json";

	/**
	 * Written before the metadata is changed and removed once the change is stored, so it is only
	 * left behind by an interrupted update.
	 */
	public static final String METADATA_BACKUP_FILE_NAME = METADATA_FILE_NAME + ".bak";

	private static final String REPOSITORIES_FOLDER = "emulator-repositories";

	/**
	 * Holds the uuids of repositories currently locked through lock. Because the set is static,
	 * separate instances still exclude each other.
	 */
	private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();
	/**
	 * Uuids are added by detach and cleared by attach, create and destroy. Only isDetached reads
	 * this set; the other methods of this class do not check it.
	 */
	private static final Set<String> DETACHED = ConcurrentHashMap.newKeySet();

	private final LogService ls;
	private final ProductMetadataService pms;
	@SuppressWarnings("unused")
	private final LocalizationService locs;

	public UniversalRepositoryServiceEmulator(LogService ls, ProductMetadataService pms, LocalizationService locs)
	{
		this.ls = ls;
		this.pms = pms;
		this.locs = locs;
	}

	@Override
	public RepositoryQueryResponse create(PluginBackupRepository repository)
	{
		File location = getLocation(repository);
		File file = new File(location, METADATA_FILE_NAME);
		// An existing metadata file means the repository is already there, and it is never
		// overwritten.
		if (file.exists())
		{
			return failed(new RepositoryQueryResponse(), RepositoryConstants.ERROR.REPO_EXIST);
		}
		// A missing folder is created with its parents. If that fails, the result is reported as a
		// permission error.
		if (!location.isDirectory() && !location.mkdirs())
		{
			return failed(new RepositoryQueryResponse(), RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION);
		}
		// The caller's uuid is kept when one is given; otherwise a random one is made. This uuid
		// goes into the file and into the returned stats.
		String uuid = repository.getUuid() != null ? repository.getUuid() : UUID.randomUUID().toString();
		BackupEmulatorMetadata md = new BackupEmulatorMetadata(uuid, new ArrayList<>());
		try
		{
			BackupEmulatorMetadataStore.write(file, md);
		}
		catch (IOException e)
		{
			return (RepositoryQueryResponse) failed(new RepositoryQueryResponse(), RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION).setException(e);
		}
		// A re-created repository starts out attached, even if a repository with the same uuid was
		// detached earlier.
		DETACHED.remove(uuid);
		log("created repository " + uuid + " in " + location);
		return stats(md, location);
	}

	@Override
	public RepositoryQueryResponse open(PluginBackupRepository repository)
	{
		// Opening only reads the metadata and returns its stats. Nothing is kept open between
		// calls.
		return getMetadata(repository).getThree();
	}

	@Override
	public RepositoryQueryResponse attach(PluginBackupRepository repository)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(repository);
		// If the metadata cannot be read, the detached state is left unchanged and the read error
		// is returned.
		if (result.getOne() != null)
		{
			DETACHED.remove(result.getOne().getUuid());
		}
		return result.getThree();
	}

	@Override
	public RepositoryResponse detach(PluginBackupRepository repository)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(repository);
		if (result.getOne() == null)
		{
			return result.getThree();
		}
		// Only the in-process flag changes; the metadata file stays as it is.
		DETACHED.add(result.getOne().getUuid());
		return succeeded();
	}

	@Override
	public RepositoryResponse destroy(PluginBackupRepository repository)
	{
		File location = getLocation(repository);
		File file = new File(location, METADATA_FILE_NAME);
		// The metadata file is deleted before anything else, so a failure here leaves the
		// repository fully intact.
		if (!file.exists())
		{
			return failed(new RepositoryResponse(), RepositoryConstants.ERROR.REPO_NOT_EXIST);
		}
		if (!file.delete())
		{
			return failed(new RepositoryResponse(), RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION);
		}
		// A leftover .bak is removed too, since it would otherwise stop the folder from being
		// emptied. The result of this delete is ignored.
		new File(location, METADATA_BACKUP_FILE_NAME).delete();
		// Only an emptied folder goes; a local path keeps anything else it holds.
		location.delete();
		// The uuid comes from the request, not from the deleted file, when the in-process state is
		// cleared.
		LOCKED.remove(repository.getUuid());
		DETACHED.remove(repository.getUuid());
		return succeeded();
	}

	@Override
	public RepositoryQueryResponse getBasicStats(PluginBackupRepository repository)
	{
		return getMetadata(repository).getThree();
	}

	@Override
	public GetBackupObjectsResponse getBackupObjects(PluginBackupRepository repository, boolean disableConsumed)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(repository);
		if (result.getOne() == null)
		{
			return copyError(new GetBackupObjectsResponse(), result.getThree());
		}
		// These objects come from a fresh read of the file, so clearing consumed sizes changes
		// only the response, not what is stored.
		List<AbstractPluginBackupObject> objects = result.getOne().getObjects();
		if (disableConsumed)
		{
			objects.forEach(bo -> bo.setConsumedSize(null));
		}
		return (GetBackupObjectsResponse) new GetBackupObjectsResponse().setBackupObjects(objects).setSuccess(true);
	}

	@Override
	public GetBackupObjectResponse getBackupObject(PluginBackupRepository repository, String backupObjectUuid, boolean disableConsumed)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(repository);
		if (result.getOne() == null)
		{
			return copyError(new GetBackupObjectResponse(), result.getThree());
		}
		// An unknown uuid gives an unsuccessful response with a null object and no error set.
		AbstractPluginBackupObject bo = result.getOne().getMap().get(backupObjectUuid);
		if (bo != null && disableConsumed)
		{
			bo.setConsumedSize(null);
		}
		return (GetBackupObjectResponse) new GetBackupObjectResponse().setBackupObject(bo).setSuccess(bo != null);
	}

	@Override
	public RepositoryResponse destroyBackup(PluginBackupRepository repository, String backupObjectUuid, AbstractPluginBackupObject.SOURCE_TYPE sourceType)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(repository);
		if (result.getOne() == null)
		{
			return result.getThree();
		}
		AbstractPluginBackupObject bo = result.getOne().getMap().get(backupObjectUuid);
		if (bo != null)
		{
			// The self-backup file of every savepoint is removed. For objects that were never
			// self-backups no such file exists, and delete just returns false.
			bo.getSavepoints().forEach(sp -> selfBackupFile(getLocation(repository), backupObjectUuid, sp.getUuid()).delete());
		}
		// The metadata is written back even when the uuid was not found.
		result.getOne().deleteObject(backupObjectUuid);
		return updateRepo(repository, result.getOne());
	}

	@Override
	public RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest request, AbstractPluginBackupObject.SOURCE_TYPE sourceType)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(request.getRepository());
		if (result.getOne() == null)
		{
			return result.getThree();
		}
		AbstractPluginBackupObject bo = result.getOne().getMap().get(request.getBackupObjectUuid());
		if (bo == null)
		{
			// An unknown backup object fails with a null error code.
			return failed(new RepositoryResponse(), null);
		}
		List<? extends AbstractPluginSavepoint> savepoints = bo.getSavepoints();
		int done = 0;
		for (SavepointDestroyInfo info : request.getSavepoints())
		{
			// The stop check runs before each savepoint. On a stop the method returns before
			// updateRepo, so the stored file still lists every savepoint, while self-backup files
			// deleted in earlier rounds are already gone.
			if (isStopped(request.getStopCheckCallback()))
			{
				return failed(new RepositoryResponse(), RepositoryConstants.ERROR.CALL_STOPPED);
			}
			// A savepoint uuid that matches nothing removes nothing, but it still counts toward
			// progress.
			savepoints.removeIf(sp -> sp.getUuid().equals(info.getUuid()));
			selfBackupFile(getLocation(request.getRepository()), bo.getUuid(), info.getUuid()).delete();
			// Progress reaches 10000 at the last savepoint. With 4 savepoints the reports are
			// 2500, 5000, 7500 and 10000.
			report(request.getProgressListener(), ++done * 10000 / request.getSavepoints().size());
		}
		return updateRepo(request.getRepository(), result.getOne());
	}

	@Override
	public RepositoryResponse updateSavepointMetadata(UpdateSavepointMetadataRequest request)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(request.getRepository());
		if (result.getOne() == null)
		{
			return result.getThree();
		}
		// findSavepoint returns null both for a missing backup object and for a missing savepoint.
		AbstractPluginSavepoint sp = findSavepoint(result.getOne(), request.getBackupObjectUuid(), request.getSavepointUuid());
		if (sp == null)
		{
			return failed(new RepositoryResponse(), null);
		}
		sp.setSourceItemMetadata(request.getMetadata());
		return updateRepo(request.getRepository(), result.getOne());
	}

	/**
	 * The emulated metadata cannot break, so a repair only checks that the repository is there.
	 */
	@Override
	public RepositoryResponse repairRepository(RepositoryRepairRequest request)
	{
		return runMaintenance(request.getRepository(), request.getProgressListener(), request.getStopCheckCallback(), null);
	}

	@Override
	public RepositoryResponse repairSpaceReclaim(RepositoryRepairSpaceReclaimRequest request)
	{
		return runMaintenance(request.getRepository(), request.getProgressListener(), request.getStopCheckCallback(), null);
	}

	@Override
	public RepositoryResponse revertRepositoryMetadata(PluginBackupRepository repository)
	{
		// Moving the .bak over the metadata file uses it up. A second revert then finds no backup
		// and reports REPO_NOT_EXIST.
		File location = getLocation(repository);
		File backup = new File(location, METADATA_BACKUP_FILE_NAME);
		if (!backup.exists())
		{
			return failed(new RepositoryResponse(), RepositoryConstants.ERROR.REPO_NOT_EXIST);
		}
		try
		{
			Files.move(backup.toPath(), new File(location, METADATA_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			return failed(new RepositoryResponse(), RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION).setException(e);
		}
		return succeeded();
	}

	@Override
	public RepositoryResponse removeRepositoryMetadataBackup(PluginBackupRepository repository)
	{
		// This succeeds whether or not a backup file existed.
		new File(getLocation(repository), METADATA_BACKUP_FILE_NAME).delete();
		return succeeded();
	}

	/**
	 * Every savepoint is reported verified.
	 */
	@Override
	public RepositoryResponse startMaintenance(RepositoryMaintenanceRequest request)
	{
		return runMaintenance(request.getRepository(), request.getProgressListener(), request.getStopCheckCallback(), request.getMaintenanceListener());
	}

	@Override
	public RepositoryResponse startBackupObjectMaintenance(BackupObjectMaintenanceRequest request)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(request.getRepository());
		if (result.getOne() == null)
		{
			return result.getThree();
		}
		AbstractPluginBackupObject bo = result.getOne().getMap().get(request.getBackupObjectUuid());
		if (bo == null)
		{
			return failed(new RepositoryResponse(), null);
		}
		// Only this one object's savepoints are reported, and then progress jumps straight to
		// 10000.
		reportVerified(bo, request.getMaintenanceListener());
		report(request.getProgressListener(), 10000);
		return succeeded();
	}

	/**
	 * The self-backup file is kept in the repository location under its savepoint uuid, and the
	 * savepoint is added to the SELF_BACKUP backup object of the metadata (made on the first
	 * self-backup), so a refresh of the repository finds it. The file's metadata travels with the
	 * savepoint.
	 */
	@Override
	public RepositoryResponse createSelfBackup(CreateSelfBackupRequest request)
	{
		PluginBackupRepository repository = request.getRepository();
		// This waits without a time limit for other self-backups of the same repository in this
		// process. The finally block always releases the lock, also on an early return.
		lock(repository, true);
		// target holds the copied file while it is not yet recorded in stored metadata. The
		// finally block deletes whatever target still points to.
		File target = null;
		try
		{
			Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(repository);
			if (result.getOne() == null)
			{
				return result.getThree();
			}
			// The stop check comes before the copy, so a stopped call leaves no file behind.
			if (isStopped(request.getStopCheckCallback()))
			{
				return failed(new RepositoryResponse(), RepositoryConstants.ERROR.CALL_STOPPED);
			}
			String spUuid = UUID.randomUUID().toString();
			// The file name is built from the backup uuid and the new savepoint uuid.
			// getSelfBackup and the destroy methods find the file again the same way.
			target = selfBackupFile(getLocation(repository), request.getBackupUuid(), spUuid);
			Files.copy(new File(request.getFilePath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			PhysicalPluginSavepoint sp = new PhysicalPluginSavepoint();
			// Both sizes are the length of the copied file, so they are equal and this savepoint
			// adds a ratio of 1 to the compression figures in stats.
			sp.setUuid(spUuid)
					.setName(request.getFormattedCreated())
					.setCreated(new DateTime(request.getCreated()))
					.setType(RepositoryConstants.SAVEPOINT_TYPE.FULL)
					.setConsumedSize(target.length())
					.setUncompressedSize(target.length())
					.setLast(true)
					.setSourceItemMetadata(request.getMetadata());

			AbstractPluginBackupObject existing = result.getOne().getMap().get(request.getBackupUuid());
			// An existing object is reused only if it is a PhysicalPluginBackupObject. Otherwise a
			// new SELF_BACKUP object with the same uuid and an empty savepoint list is built and
			// passed to addOrUpdateObject.
			PhysicalPluginBackupObject bo = existing instanceof PhysicalPluginBackupObject ? (PhysicalPluginBackupObject) existing
					: (PhysicalPluginBackupObject) new PhysicalPluginBackupObject().setSavepoints(new ArrayList<>())
							.setUuid(request.getBackupUuid())
							.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP);
			// After this step exactly one savepoint, the new one, is marked last.
			bo.getSavepoints().forEach(previous -> previous.setLast(false));
			bo.getSavepoints().add(sp);
			// The object's consumed size is the sum over all its savepoints, with null counted as
			// 0. For example, savepoints of 100 and 250 bytes give 350.
			bo.setLastUpdated(sp.getCreated())
					.setConsumedSize(bo.getSavepoints().stream().mapToLong(savepoint -> savepoint.getConsumedSize() == null ? 0 : savepoint.getConsumedSize()).sum());
			result.getOne().addOrUpdateObject(bo);
			RepositoryResponse response = updateRepo(repository, result.getOne());
			if (!response.isSuccess())
			{
				return response;
			}
			// target is cleared only after the metadata is stored, so the file survives the
			// finally block. A failed store returns earlier with target still set, and the copy is
			// then deleted.
			target = null;
			report(request.getProgressListener(), 10000);
			return response;
		}
		catch (IOException e)
		{
			// Any I/O failure, including a missing source file, is reported as PATH_NOT_EXIST.
			return failed(new RepositoryResponse(), RepositoryConstants.ERROR.PATH_NOT_EXIST).setException(e);
		}
		finally
		{
			if (target != null)
			{
				target.delete();
			}
			unlock(repository, false);
		}
	}

	@Override
	public RepositoryResponse getSelfBackup(GetSelfBackupRequest request)
	{
		// No metadata lookup happens here: a self-backup is found purely by its file name. A
		// missing file fails in the copy and is reported as PATH_NOT_EXIST.
		File source = selfBackupFile(getLocation(request.getRepository()), request.getBackupUuid(), request.getSavepointUuid());
		try
		{
			Files.copy(source.toPath(), request.getTargetFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			return failed(new RepositoryResponse(), RepositoryConstants.ERROR.PATH_NOT_EXIST).setException(e);
		}
		report(request.getProgressListener(), 10000);
		return succeeded();
	}

	@Override
	public RepositoryResponse lockSavepointObject(SetObjectLockRequest request)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(request.getRepository());
		if (result.getOne() == null)
		{
			return result.getThree();
		}
		AbstractPluginSavepoint sp = findSavepoint(result.getOne(), request.getBackupObjectUuid(), request.getSavepointUuid());
		if (sp == null)
		{
			return failed(new RepositoryResponse(), null);
		}
		// The retention timestamp is converted to a DateTime and stored with the savepoint through
		// updateRepo.
		sp.setRetainUntilDate(new DateTime(request.getRetentionTimestamp()));
		return updateRepo(request.getRepository(), result.getOne());
	}

	@Override
	public FlrSession createSession(CreateRestoreFromBackupSessionRequest request) throws GenericException
	{
		// The session is made only after the requested savepoint is found in the metadata. The
		// session itself receives nothing but pms.
		assertSavepointExists(request);
		return new FlrEmulatedSession(pms);
	}

	@Override
	public VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request) throws GenericException
	{
		assertSavepointExists(request);
		return new VirtualMountEmulatedSession(pms);
	}

	@Override
	public NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException
	{
		assertSavepointExists(request);
		return new NasEmulatedFlrSession(pms);
	}

	/**
	 * Reads the repository's metadata. Without metadata in the location the first and second
	 * values are null and the response tells why.
	 */
	public Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> getMetadata(PluginBackupRepository repository)
	{
		File location = getLocation(repository);
		File file = new File(location, METADATA_FILE_NAME);
		if (!file.exists())
		{
			// A folder without the file is an existing path that holds no repository. No folder at
			// all means the path itself is missing.
			RepositoryConstants.ERROR error = location.isDirectory() ? RepositoryConstants.ERROR.REPO_NOT_EXIST : RepositoryConstants.ERROR.PATH_NOT_EXIST;
			return new ImmutableTriplet<>(null, null, failed(new RepositoryQueryResponse(), error));
		}
		try
		{
			BackupEmulatorMetadata md = BackupEmulatorMetadataStore.read(file);
			return new ImmutableTriplet<>(md, file, stats(md, location));
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException is caught as well, because the store reports bad JSON and unknown
			// object classes that way. Both cases count as a corrupted repository.
			RepositoryQueryResponse response = failed(new RepositoryQueryResponse(), RepositoryConstants.ERROR.REPO_CORRUPTED);
			response.setException(e);
			return new ImmutableTriplet<>(null, null, response);
		}
	}

	/**
	 * Stores the metadata in the repository's location.
	 */
	public RepositoryResponse updateRepo(PluginBackupRepository repository, BackupEmulatorMetadata md)
	{
		File location = getLocation(repository);
		File file = new File(location, METADATA_FILE_NAME);
		File backup = new File(location, METADATA_BACKUP_FILE_NAME);
		try
		{
			// The first write has no earlier file, so no .bak is made.
			if (file.exists())
			{
				// The .bak holds the last stored state until the new file is in place. If writing
				// fails, the .bak stays, stats reports it as a metadata backup, and
				// revertRepositoryMetadata can restore it.
				Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			BackupEmulatorMetadataStore.write(file, md);
			Files.deleteIfExists(backup.toPath());
		}
		catch (IOException e)
		{
			return failed(new RepositoryResponse(), RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION).setException(e);
		}
		return succeeded();
	}

	/**
	 * Takes the repository lock of this process. Without wait an already held lock gives false at
	 * once; with wait the call blocks until the lock is free.
	 */
	public boolean lock(PluginBackupRepository repository, boolean wait)
	{
		// Set.add on the concurrent set tests and takes the lock in one atomic step; it returns
		// false while the uuid is held.
		while (!LOCKED.add(repository.getUuid()))
		{
			if (!wait)
			{
				return false;
			}
			// The loop polls until the holder calls unlock, with no time limit.
			Utils.sleepPeacefully(100);
		}
		return true;
	}

	public void unlock(PluginBackupRepository repository, boolean wait)
	{
		// The uuid is released without checking which caller took the lock.
		LOCKED.remove(repository.getUuid());
	}

	public boolean isDetached(String repositoryUuid)
	{
		return DETACHED.contains(repositoryUuid);
	}

	/**
	 * Where the repository's metadata lives.
	 */
	public File getLocation(PluginBackupRepository repository)
	{
		String path = repository.getPath();
		// Only a LOCAL repository with an absolute path is used in place. A relative LOCAL path
		// falls through to the plugin storage like any other type.
		if (repository.getType() == RepositoryConstants.TYPE.LOCAL && path != null && new File(path).isAbsolute())
		{
			return new File(path);
		}
		// Every character other than letters, digits, dot, underscore and hyphen becomes an
		// underscore, so a path such as x:/y z gives the suffix x__y_z. With no path, the
		// repository uuid is used instead.
		String name = (repository.getType() + "_" + (path != null ? path : repository.getUuid())).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(new File(pms.getProductMetadata().getPluginLocalStorage(), REPOSITORIES_FOLDER), name);
	}

	private RepositoryResponse runMaintenance(PluginBackupRepository repository, ProgressListener progressListener, StopCheckCallback stopCheckCallback,
			RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener)
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(repository);
		if (result.getOne() == null)
		{
			return result.getThree();
		}
		List<AbstractPluginBackupObject> objects = result.getOne().getObjects();
		int done = 0;
		for (AbstractPluginBackupObject bo : objects)
		{
			if (isStopped(stopCheckCallback))
			{
				return failed(new RepositoryResponse(), RepositoryConstants.ERROR.CALL_STOPPED);
			}
			reportVerified(bo, maintenanceListener);
			// Progress is reported per object. With 2 objects the reports are 5000 and 10000.
			report(progressListener, ++done * 10000 / objects.size());
		}
		// This is sent again after the loop, so an empty repository still ends at 10000; there the
		// loop never runs and nothing is divided.
		report(progressListener, 10000);
		return succeeded();
	}

	/**
	 * This does nothing for repair and space reclaim, which pass no listener.
	 */
	private static void reportVerified(AbstractPluginBackupObject bo, RepositoryMaintenanceRequest.MaintenanceListener maintenanceListener)
	{
		if (maintenanceListener == null)
		{
			return;
		}
		List<? extends AbstractPluginSavepoint> savepoints = bo.getSavepoints();
		// The two arrays are parallel: states[i] belongs to spUuid[i], and every state is
		// VERIFIED.
		String[] spUuid = new String[savepoints.size()];
		RepositoryMaintenanceRequest.MaintenanceListener.STATE[] states = new RepositoryMaintenanceRequest.MaintenanceListener.STATE[savepoints.size()];
		for (int i = 0; i < spUuid.length; i++)
		{
			spUuid[i] = savepoints.get(i).getUuid();
			states[i] = RepositoryMaintenanceRequest.MaintenanceListener.STATE.VERIFIED;
		}
		maintenanceListener.report(bo.getUuid(), spUuid, states);
	}

	private void assertSavepointExists(CreateRestoreFromBackupSessionRequest request) throws GenericException
	{
		Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> result = getMetadata(request.getRepository());
		// A missing repository, an unreadable repository and a missing savepoint all throw the
		// same not-found GenericException.
		if (result.getOne() == null || findSavepoint(result.getOne(), request.getBackupUuid(), request.getSavepointUuid()) == null)
		{
			throw new GenericException("Emulator: savepoint " + request.getSavepointUuid() + " of backup " + request.getBackupUuid() + " not found");
		}
	}

	private static AbstractPluginSavepoint findSavepoint(BackupEmulatorMetadata md, String backupObjectUuid, String savepointUuid)
	{
		AbstractPluginBackupObject bo = md.getMap().get(backupObjectUuid);
		if (bo == null)
		{
			return null;
		}
		for (AbstractPluginSavepoint sp : bo.getSavepoints())
		{
			// Savepoint uuids are compared exactly with equals, and the first match wins.
			if (sp.getUuid().equals(savepointUuid))
			{
				return sp;
			}
		}
		return null;
	}

	/**
	 * Free and total space are the real figures of the disk that holds the location; the
	 * allocated space is what the savepoints consume.
	 */
	private static RepositoryQueryResponse stats(BackupEmulatorMetadata md, File location)
	{
		long consumed = 0;
		long uncompressed = 0;
		for (AbstractPluginBackupObject bo : md.getObjects())
		{
			for (AbstractPluginSavepoint sp : bo.getSavepoints())
			{
				consumed += sp.getConsumedSize() == null ? 0 : sp.getConsumedSize();
				uncompressed += sp.getUncompressedSize() == null ? 0 : sp.getUncompressedSize();
			}
		}
		// The location may not exist yet, so the nearest existing ancestor stands in for its disk.
		// If no ancestor exists, both the free and total sizes are 0.
		File disk = location;
		while (disk != null && !disk.exists())
		{
			disk = disk.getParentFile();
		}
		// The compression ratio is uncompressed over consumed, so 300 over 100 gives 3.0. It is
		// 1.0 when nothing is consumed, which avoids dividing by zero. Deduplication is always
		// 1.0.
		RepositoryQueryResponse response = new RepositoryQueryResponse()
				.setUuid(md.getUuid())
				.setMetadataBackup(new File(location, METADATA_BACKUP_FILE_NAME).exists())
				.setFreeSize(disk == null ? 0L : disk.getUsableSpace())
				.setTotalSize(disk == null ? 0L : disk.getTotalSpace())
				.setAllocatedSize(consumed)
				.setDeduplicationRatio(1.0)
				.setCompressionRatio(consumed == 0 ? 1.0 : (double) uncompressed / consumed)
				.setObjectLockSupported(false)
				.setRepositoryTime(DatetimeUtils.getCurrentDatetime());
		response.setSuccess(true);
		return response;
	}

	private static File selfBackupFile(File location, String backupUuid, String savepointUuid)
	{
		// Anything other than letters, digits and hyphen becomes an underscore. Standard uuid
		// strings pass unchanged, so the name reads self-backup-, then the backup uuid, a hyphen
		// and the savepoint uuid.
		return new File(location, ("self-backup-" + backupUuid + "-" + savepointUuid).replaceAll("[^A-Za-z0-9-]", "_"));
	}

	private static boolean isStopped(StopCheckCallback stopCheckCallback)
	{
		// A null callback means the call can never be stopped.
		return stopCheckCallback != null && stopCheckCallback.isStopped();
	}

	private static void report(ProgressListener progressListener, int progress)
	{
		if (progressListener != null)
		{
			progressListener.report(progress);
		}
	}

	private static RepositoryResponse succeeded()
	{
		return new RepositoryResponse().setSuccess(true);
	}

	/**
	 * error may be null; callers pass null when a backup object or savepoint is not found.
	 */
	private static <T extends RepositoryResponse> T failed(T response, RepositoryConstants.ERROR error)
	{
		response.setSuccess(false).setError(error);
		return response;
	}

	/**
	 * Carries the error code and exception from a failed metadata read into a response of another
	 * type.
	 */
	private static <T extends RepositoryResponse> T copyError(T response, RepositoryResponse error)
	{
		response.setSuccess(false).setError(error.getError()).setException(error.getException());
		return response;
	}

	private void log(String message)
	{
		// Logging is skipped when ls is null.
		if (ls != null)
		{
			ls.getDefaultLogger().info("Emulator: " + message);
		}
	}
}
