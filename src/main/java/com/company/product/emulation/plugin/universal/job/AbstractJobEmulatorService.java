/*
 * Shared base of the emulated job services. Each service owns a repository service emulator.
 * Subclasses call copyData, usually through newProgressContext, to pace a copy, and
 * addConsumedSize to size new savepoints. doBackupCopy copies one savepoint between repositories
 * and tape cartridges by editing metadata only: it reads the source, locks a repository target,
 * writes the updated target metadata, unlocks, and then paces the copy. close and cleanup only
 * log.
 */
package com.company.product.emulation.plugin.universal.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResultImpl;
import com.company.product.emulation.common.job.UnfinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadataStore;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.EmulatedTapeStore;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

/**
 * Base of the job emulators: gives them the emulated repository service, fills in the sizes of
 * emulated savepoints, runs backup copies between repositories and tapes, and paces the emulated
 * data copy. No data moves; only the repository and tape metadata change.
 */
public abstract class AbstractJobEmulatorService implements JobService
{
	/**
	 * What one emulated savepoint holds before compression: 150 MiB.
	 */
	private static final long SAVEPOINT_UNCOMPRESSED_SIZE = 150L * 1024 * 1024;

	/**
	 * At 10 reports 100 ms apart, an uninterrupted copy takes about one second.
	 */
	private static final int REPORT_RATE_MS = 100;
	private static final int REPORT_COUNT = 10;

	protected final LogService ls;
	protected final ProductMetadataService pms;
	protected final LocalizationService locs;
	/**
	 * Built per service instance from the same three services the subclass receives.
	 */
	protected final UniversalRepositoryServiceEmulator repositoryService;

	protected AbstractJobEmulatorService(LogService ls, ProductMetadataService pms, LocalizationService locs)
	{
		this.ls = ls;
		this.pms = pms;
		this.locs = locs;
		this.repositoryService = new UniversalRepositoryServiceEmulator(ls, pms, locs);
	}

	/**
	 * Nothing stays open after an emulated run.
	 */
	@Override
	public void close(CloseJobRequest request)
	{
		ls.getDefaultLogger().info("Emulator: closing job " + request.getJob());
	}

	/**
	 * The emulated custom state holds nothing to clean up.
	 */
	@Override
	public void cleanup(CleanupJobRequest request)
	{
		ls.getDefaultLogger().info("Emulator: cleaning up custom state of a " + request.getJobType() + " job");
	}

	/**
	 * Sizes a new savepoint: the repository's compression shrinks it to two thirds.
	 */
	protected void addConsumedSize(AbstractPluginSavepoint sp, PluginBackupRepository repository)
	{
		// Any compression setting other than DISABLED counts as compressed.
		boolean compressed = repository.getCompression() != RepositoryConstants.COMPRESSION.DISABLED;
		// 150 MiB is 157286400 bytes; two thirds of it is exactly 104857600 bytes, or 100 MiB.
		sp.setUncompressedSize(SAVEPOINT_UNCOMPRESSED_SIZE)
				.setConsumedSize(compressed ? SAVEPOINT_UNCOMPRESSED_SIZE * 2 / 3 : SAVEPOINT_UNCOMPRESSED_SIZE);
	}

	/**
	 * A backup object consumes what its savepoints do.
	 */
	protected void addConsumedSize(AbstractPluginBackupObject bo, PluginBackupRepository repository)
	{
		for (AbstractPluginSavepoint sp : bo.getSavepoints())
		{
			// Only unsized savepoints are filled in, so existing sizes are kept.
			if (sp.getConsumedSize() == null)
			{
				addConsumedSize(sp, repository);
			}
		}
		// The total is recomputed from all savepoints, so the object's previous size is
		// overwritten.
		bo.setConsumedSize(sumConsumedSize(bo));
	}

	private static long sumConsumedSize(AbstractPluginBackupObject bo)
	{
		long consumed = 0;
		for (AbstractPluginSavepoint sp : bo.getSavepoints())
		{
			// A savepoint without a size counts as zero.
			consumed += sp.getConsumedSize() == null ? 0 : sp.getConsumedSize();
		}
		return consumed;
	}

	/**
	 * Copies one savepoint of a backup object from a repository or tape cartridge to another
	 * repository or cartridge. The copy keeps the savepoint's contents under a new uuid and joins
	 * the target backup object, or a new one in the target.
	 */
	protected ExtendedCallResult doBackupCopy(BackupCopyJob job, JobProgressListener jobProgressListener, JobCustomStateListener customStateListener,
			JobStopListener jobStopListener, PluginEventListener jobEventListener)
	{
		// Set only once a repository target is locked, so the finally block unlocks exactly what
		// this call locked; tape targets are never locked.
		PluginBackupRepository lockedRepository = null;
		try
		{
			// The source is read without a lock. Missing metadata, a missing backup object or a
			// missing savepoint all end in the same warning and failed result, before any event is
			// posted.
			BackupEmulatorMetadata source = readStorage(job.getSourceBackupDataStorage());
			AbstractPluginBackupObject sourceBo = source == null ? null : source.getMap().get(job.getSourceBackupObject().getIdentifier());
			AbstractPluginSavepoint sourceSp = sourceBo == null ? null : findSavepoint(sourceBo, job.getSourceSavepointIdentifier());
			if (sourceSp == null)
			{
				ls.getDefaultLogger().warn("Emulator: savepoint " + job.getSourceSavepointIdentifier() + " of " + job.getSourceBackupObject() + " not found");
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}
			jobEventListener.create(NotificationService.ID.empty).post();

			if (job.getTargetBackupDataStorage() instanceof PluginBackupRepository)
			{
				PluginBackupRepository repository = (PluginBackupRepository) job.getTargetBackupDataStorage();
				// A failed lock attempt returns before anything is read from the target.
				if (!repositoryService.lock(repository, false))
				{
					return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
				}
				lockedRepository = repository;
				if (repositoryService.isDetached(repository.getUuid()))
				{
					return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
				}
			}
			// The target is read after locking, so the changes build on the repository's metadata
			// as it stands under the lock.
			BackupEmulatorMetadata target = readStorage(job.getTargetBackupDataStorage());
			if (target == null)
			{
				return ExtendedCallResultImpl.failed(false, ExtendedCallResult.REASON.NONE);
			}

			// The copy's savepoint is found by the source uuid before it gets a new one. It is
			// then left as the only entry of copyBo, so copyBo describes just the copied
			// savepoint.
			AbstractPluginBackupObject copyBo = BackupEmulatorMetadataStore.copy(sourceBo);
			AbstractPluginSavepoint copySp = findSavepoint(copyBo, sourceSp.getUuid());
			// A full-backup job turns the copy into a full savepoint; otherwise it keeps the
			// source's type.
			copySp.setUuid(UUID.randomUUID().toString())
					.setType(job.isFullBackup() ? RepositoryConstants.SAVEPOINT_TYPE.FULL : sourceSp.getType());
			savepoints(copyBo).clear();
			savepoints(copyBo).add(copySp);

			AbstractPluginBackupObject targetBo = job.getTargetBackupObject() == null ? null : target.getMap().get(job.getTargetBackupObject().getIdentifier());
			// An existing target object gets the savepoint appended, and copyBo takes its uuid so
			// the report points at it.
			if (targetBo != null)
			{
				savepoints(targetBo).add(copySp);
				copyBo.setUuid(targetBo.getUuid());
			}
			else
			{
				// Otherwise the target object is built from copyBo, holding just the new
				// savepoint, under a fresh uuid and the job's source type.
				targetBo = BackupEmulatorMetadataStore.copy(copyBo);
				targetBo.setUuid(UUID.randomUUID().toString()).setSourceType(job.getSourceType());
				target.addOrUpdateObject(targetBo);
				copyBo.setUuid(targetBo.getUuid());
			}
			// Consumed size is the sum over the target object's savepoints, so with two 100 MiB
			// savepoints it becomes 200 MiB. copyBo mirrors the time and size but still lists one
			// savepoint.
			targetBo.setLastUpdated(DatetimeUtils.getCurrentDatetime()).setConsumedSize(sumConsumedSize(targetBo));
			copyBo.setLastUpdated(targetBo.getLastUpdated()).setConsumedSize(targetBo.getConsumedSize());

			// A failed write returns with the lock still held; the finally block releases it.
			if (!writeStorage(job.getTargetBackupDataStorage(), target))
			{
				return ExtendedCallResultImpl.failed(false, null);
			}
			// Unlocks before pacing so the repository isn't held during the copy; clearing the
			// field stops a second unlock in finally.
			if (lockedRepository != null)
			{
				repositoryService.unlock(lockedRepository, false);
				lockedRepository = null;
			}

			DataCopyProgressContext context = new DataCopyProgressContext(true, REPORT_RATE_MS, REPORT_COUNT, 1000, jobProgressListener, jobStopListener);
			// A stop leaves the target metadata already written and reports STOPPED without
			// totals.
			if (!copyData(context))
			{
				jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(Job.JobState.STOPPED));
				return ExtendedCallResultImpl.stopped();
			}
			// The report lists the copied savepoint under its new uuid.
			jobProgressListener.report(new BackupCopyFinishedJobStateInfoImpl(copyBo, context.getTotalBytesCopied(), context.getTotalBytesCopiedUncompressed(),
					new String[] {copySp.getUuid()}));
			customStateListener.report(new byte[] {10, 11});
			return ExtendedCallResultImpl.succeeded();
		}
		catch (Exception e)
		{
			// Exceptions, including failed casts on an unexpected storage kind, become an error
			// event and a failed result.
			ls.getDefaultLogger().error("Emulator: backup copy failed", e);
			jobEventListener.create(NotificationService.ID.error17, e).post();
			return ExtendedCallResultImpl.failed(true, ExtendedCallResult.REASON.NONE);
		}
		finally
		{
			if (lockedRepository != null)
			{
				repositoryService.unlock(lockedRepository, false);
			}
		}
	}

	/**
	 * Paces the emulated data copy, reporting the growing totals. False when the job was stopped.
	 */
	protected boolean copyData(DataCopyProgressContext context)
	{
		JobProgressListener listener = context.getJobProgressListener();
		// The first report shows zero bytes in RUNNING state with the context's starting progress.
		listener.report(new UnfinishedJobStateInfoImpl(0L, 0L, context.getProgress(), Job.JobState.RUNNING, ""));
		for (int i = 0; i < context.getReportCount(); i++)
		{
			// Stops are checked before each sleep, and only when the context allows them. A stop
			// after the last step is not seen, and the copy counts as complete.
			if (context.isAllowStop() && context.getJobStopListener().isStopped())
			{
				return false;
			}
			Utils.sleepPeacefully(context.getReportRateMs());
			// Progress and totals grow inside the context; each report passes the current values
			// in DATA_COPY state.
			context.increaseProgress();
			listener.report(new UnfinishedJobStateInfoImpl(context.getTotalBytesCopied(), context.getTotalBytesCopiedUncompressed(), context.getProgress(),
					Job.JobState.DATA_COPY, ""));
		}
		return true;
	}

	/**
	 * Paces a data copy with the usual rate and report count.
	 */
	protected DataCopyProgressContext newProgressContext(JobProgressListener jobProgressListener, JobStopListener jobStopListener)
	{
		// Same settings doBackupCopy uses, with stopping allowed.
		return new DataCopyProgressContext(true, REPORT_RATE_MS, REPORT_COUNT, 1000, jobProgressListener, jobStopListener);
	}

	/**
	 * Whether the repository holds the savepoint of the backup object; recoveries and
	 * replications from a backup need it.
	 */
	protected boolean hasSavepoint(PluginBackupRepository repository, JobObjectInfo backupObject, String savepointUuid)
	{
		BackupEmulatorMetadata md = repositoryService.getMetadata(repository).getOne();
		AbstractPluginBackupObject bo = md == null || backupObject == null ? null : md.getMap().get(backupObject.getIdentifier());
		// No metadata or no backup object gives false. A null uuid accepts any savepoint;
		// otherwise the uuid must match one.
		return bo != null && (savepointUuid == null ? !bo.getSavepoints().isEmpty() : findSavepoint(bo, savepointUuid) != null);
	}

	@SuppressWarnings("unchecked")
	protected static List<AbstractPluginSavepoint> savepoints(AbstractPluginBackupObject bo)
	{
		// Views the savepoint list with the base element type so callers can clear it and add to
		// it, as doBackupCopy does; the unchecked cast does not verify the element type.
		return (List<AbstractPluginSavepoint>) bo.getSavepoints();
	}

	protected static AbstractPluginSavepoint findSavepoint(AbstractPluginBackupObject bo, String savepointUuid)
	{
		// Returns the first savepoint whose uuid equals the given one, or null.
		for (AbstractPluginSavepoint sp : bo.getSavepoints())
		{
			if (sp.getUuid().equals(savepointUuid))
			{
				return sp;
			}
		}
		return null;
	}

	/**
	 * The backups in a repository or on a tape cartridge; null for a repository without metadata.
	 */
	private BackupEmulatorMetadata readStorage(PluginBackupDataStorage storage) throws Exception
	{
		if (storage instanceof PluginTapeBackupLocation)
		{
			// Tape locations read the cartridge by its uuid.
			return EmulatedTapeStore.readCartridge(((PluginTapeBackupLocation) storage).getCartridge().getUuid());
		}
		// Anything else is cast to a repository; a repository without metadata gives null.
		return repositoryService.getMetadata((PluginBackupRepository) storage).getOne();
	}

	private boolean writeStorage(PluginBackupDataStorage storage, BackupEmulatorMetadata md) throws Exception
	{
		if (storage instanceof PluginTapeBackupLocation)
		{
			// The cartridge is written from the metadata alone and always counts as success.
			EmulatedTapeStore.writeCartridge(md);
			return true;
		}
		// Repositories report success through the update's result.
		return repositoryService.updateRepo((PluginBackupRepository) storage, md).isSuccess();
	}
}
