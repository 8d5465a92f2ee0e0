/*
 * Opens, mounts and closes a disk-mount recovery session for one backup object's savepoint.
 * prepareDisks checks the backup object, savepoint and repository, locks the savepoint, opens a
 * plugin virtual mount session, names the disks it reports and stores the session in the context
 * as ACTIVE. mountDisks then reuses the session and request id kept in that context to mount the
 * chosen disks on the agent's host and returns the resulting mount paths. closeSession closes the
 * plugin session and releases what the context holds. Updates to session state and operations are
 * made while holding the context's LOCK object.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.flr.core.session.SessionLoggingUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.events.DiskMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup.
 */
@Component
@Scope("prototype")
public class DiskMountSessionService extends CommonSessionService {
	@Autowired
	private EventRenderingService eventRenderingService;

	@Autowired
	protected SessionLoggingUtils sessionLoggingUtils;

	/**
	 * Owner recorded on the savepoint lock that prepareDisks takes.
	 */
	private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("RTS session service");

	/**
	 * 2 GiB, 2 * 1024^3 = 2147483648 bytes; the L suffixes keep the multiplication in long
	 * arithmetic. Preparation fails when repository stats report less free space than this.
	 */
	private static final Long MIN_FREE_SPACE = 2L * 1024L * 1024L * 1024L;

	/**********************************************************
	 * Agent connection errors
	 */

	private static final String CONNECTION_FAILED = "Connection cannot be established.";

	/**
	 * Partitions whose type starts with this prefix are exempt from the all-partitions-mounted
	 * check in mountDisks.
	 */
	private static final String LINUX_SWAP_PARTITION_TYPE = "linux-swap";

	/**
	 * Method that performs guest disk mounting preparation.
	 * 
	 * @param context
	 *            contains session specific information.
	 * @param operation
	 *            contains operation specific query information.
	 * @param progressListener
	 *            the {@link ItemProgressListener} that should be used.
	 * @throws RtsItemRecoveryServiceException
	 */
	public void prepareDisks(DiskMountSessionContext context, ItemRecoveryOperation operation, ItemProgressListener progressListener)
			throws RtsItemRecoveryServiceException {
		// Declared outside the try so the catch block can name the transporter in its message and
		// close a session that was already opened.
		String transporterName = null;
		VirtualMountSession session = null;

		try {
			// Marking the operation started and the session OPENING under the context lock keeps
			// the pair consistent for other threads reading the context.
			synchronized (context.getLOCK()) {
				operation.setStarted();
				context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
			}

			BackupObject bo = gr.get(BackupObject.class, context.getTargetId());
			Savepoint sp = gr.get(Savepoint.class, context.getSpId());
			BackupRepository br = bo == null ? null : gr.reattach(bo.getRepository());
			// Worked out before the null checks below, so even early failures can name the
			// transporter when one is known.
			transporterName = br == null ? null : br.getTransporterHost().getName();

			if (bo == null) {
				throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.object"));
			}

			if (sp == null) {
				throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.sp"));
			}

			// see if the BR is not wiped/replaced
			backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(br));
			br = gr.reattach(br);

			// Only a detached repository whose state can be interrupted has its space reclaim
			// stopped; if the interrupt is refused, preparation fails.
			if (!br.getStateInfo().getAttached() && br.getStateInfo().canBeInterrupted()) {
				// interrupt the running space reclaim
				InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest().setBr(br).setReason("flr");

				if (!backupService.interruptSpaceReclaim(request)) {
					throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.br.not.attached"));
				}
			}

			// Without stats the free-space check is skipped.
			if (br.getStats() != null && br.getStats().isFreeLowerAbs(MIN_FREE_SPACE)) {
				throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.br.free.space", br.getName()));
			}

			// lock savepoint
			lockSavepoint(context, bo, sp, DEFAULT_LOCK_OWNER);

			// open virtual mount session
			CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(
					PluginDtoHelperService.toPluginType(br, false), bo.getUuid(), sp.getUuid(), null);
			// From here on, any failure also closes this session in the catch block.
			session = getPluginRepositoryService().createVirtualMountSession(request);

			synchronized (context.getLOCK()) {
				// A fresh random request id is stored in the context; mountDisks sends the same id
				// with its mount request.
				String requestId = UUID.randomUUID().toString();
				context.setRequestId(requestId);
				operation.setRequest(new VirtualMountOpenRequest(false, null, progressListener, requestId));
				// The operation is registered in the context's operations map under its own id.
				context.getOperations().put(operation.getId(), operation);
			}

			// open disks located in the resource
			VirtualMountOpenResult result = session.prepare((VirtualMountOpenRequest) operation.getRequest());

			if (result == null) {
				throw new RtsItemRecoveryServiceException(Lang.get("services.rts.diskmount.failure.prepare", transporterName));
			}

			VirtualMountDisk[] disks = result.getDisks();

			// place the physical disks after the other disk types
			Arrays.sort(disks, (o1, o2) -> {
				// Returns 1 whenever the first disk is physical, so physical disks sort after
				// disks of other types.
				return VirtualMountDisk.DISK_TYPE.PHY.equals(o1.getType()) ? 1 : -1;
			});

			// set the disk names which either are the name returned from the plugin or a default name with a per-type counter
			short[] diskCounter = { 0, 0, 0 };

			// Counter slots are 0 for plain disks, 1 for LDM and 2 for LVM, and pre-increment
			// starts each numbering at 1. For example, three unnamed disks typed LVM, basic, LVM
			// are named with LVM 1, disk 1 and LVM 2.
			for (VirtualMountDisk disk : disks) {
				String diskName;

				if (disk.getName() == null || disk.getName().isEmpty()) {
					switch (disk.getType()) {
					case LDM:
						diskName = Lang.get("services.rts.ldm", ++diskCounter[1]);
						break;

					case LVM:
						diskName = Lang.get("services.rts.lvm", ++diskCounter[2]);
						break;

					default:
						diskName = Lang.get("services.rts.disk", ++diskCounter[0]);
						break;
					}
				} else {
					// A non-empty name from the plugin is kept unchanged.
					diskName = disk.getName();
				}

				disk.setName(diskName);
			}

			// set session open
			synchronized (context.getLOCK()) {
				// The session is stored and the state set to ACTIVE in one locked step; the found
				// count is the number of disks, or 0 when the result has none.
				context.setVirtualMountSession(session).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
				operation.setResult(result).setSucceeded().setFound(result.getDisks() == null ? 0 : result.getDisks().length);
			}
		} catch (Throwable t) {
			// Any failure, including errors, is logged, the session is marked CLOSED and the
			// operation failed with the error's description.
			alerter.error(t);

			synchronized (context.getLOCK()) {
				context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
				operation.setFailed().setReason(Utils.getDescription(t));
			}

			if (session != null) {
				// A failure while closing is only logged, so resources are still unlocked and the
				// original error is still the one reported.
				try {
					session.close();
				} catch (Throwable closeError) {
					alerter.error(closeError);
				}
			}

			unlockResources(context);

			// Plugin and backup-service errors become the generic prepare failure naming the
			// transporter; any other throwable is wrapped as the cause.
			if (t instanceof GenericException || t instanceof BackupServiceException) {
				throw new RtsItemRecoveryServiceException(Lang.get("services.rts.diskmount.failure.prepare", transporterName));
			} else {
				throw new RtsItemRecoveryServiceException(t);
			}
		}
	}

	/**********************************************************
	 * Get connection error message for the agent's connection type
	 */
	public String getConnectionErrorMessage(DiskMountSessionContext context, AgentSessionContext agentContext, String messageKey) {
		// The messageKey gets two arguments: for IP connections the agent address and an address
		// label; for VM connections the VM name and the source-object type described for the
		// session's hypervisor type. Any other connection type throws
		// FeatureNotSupportedException.
		String reason;
		switch (agentContext.getConnectionType()) {
		case IP:
			reason = Lang.get(messageKey, agentContext.getIpAddress(), Lang.get("services.rts.diskmount.failure.ipaddress"));
			break;
		case VM:
			VirtualMachine vm = InventoryUtils.getExisting(gr, agentContext.getVid());
			String name = vm.getName();
			JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, context.getHvType());
			String type = jobTypeDescriptor.getSourceObject(false);
			reason = Lang.get(messageKey, name, type);
			break;
		default:
			throw new FeatureNotSupportedException("Not supported connection type: " + agentContext.getConnectionType());
		}
		return reason;
	}

	/**
	 * Method that initializes virtual mount session on client side and mounts disks in guest OS.
	 * 
	 * @param context
	 *            contains session specific information.
	 * @param agentContext
	 *            contains client side session specific information.
	 * @param progressListener
	 *            the {@link ItemProgressListener} that should be used.
	 * @param mountDisksRequestDto
	 *            contains the selected disks
	 * 
	 * @return {@link DiskMountResponse} with mount information or error in case of failure.
	 */
	public DiskMountResponse mountDisks(DiskMountSessionContext context, AgentSessionContext agentContext,
			ItemProgressListener progressListener, MountDisksRequestDto mountDisksRequestDto) {
		// Every failure is caught and turned into an error DiskMountResponse, so callers never get
		// an exception from this method.
		try {
			BackupObject bo = gr.get(BackupObject.class, context.getTargetId());
			BackupRepository br = bo == null ? null : gr.reattach(bo.getRepository());
			Savepoint sp = gr.get(Savepoint.class, context.getSpId());

			// lock transporter host
			lockTransporter(context, br.getTransporterHost(), bo, DEFAULT_LOCK_OWNER);

			alerter.l7info("services.rts.opening.backup.session", context.getUuid(), bo.getName(), sp.getUuid(), br.getName(),
					br.getUuid(), br.getTransporterHost().getHost(), agentContext.getIpAddress());

			// The plugin session and request id come from the context as prepareDisks left them.
			VirtualMountSession session = context.getVirtualMountSession();
			TransporterHostInfo transporter = RtsUtils.createTransporterHostInfo(agentContext.getHostInfo());
			// The agent's host becomes the mount destination before mount is called.
			session.setDestination(transporter);
			VirtualMountOpenRequest request = new VirtualMountOpenRequest(progressListener, context.getRequestId(),
					Arrays.asList(mountDisksRequestDto.getSelectedDisks()));
			VirtualMountOpenResult result = session.mount(request);
			VirtualMountDisk[] disks = result.getDisks();

			// A null or empty disk array fails with the GENERIC reason.
			if (Objects.isNull(disks) || disks.length == 0) {
				throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.disks.not.mount"),
						AgentServiceConstants.REASON.GENERIC);
			}

			// log the output of the result
			context.setResolver(sessionLoggingUtils.logVirtualMountResult(result));

			// return the mount paths of the mounted volumes
			List<String> volumes = new ArrayList<>();

			// Non-empty mount paths of all partitions are collected. With
			// checkAllPartitionsMounted set, a partition without a mount path that is not swap
			// ends the call with an error. For example, partitions with mount paths "/mnt/a" and
			// none return an error when the flag is set and just "/mnt/a" when it is not.
			for (VirtualMountDisk disk : disks) {
				for (VirtualMountPartition partition : disk.getPartitions()) {
					String partitionType = partition.getType();

					if (partition.getMountPath() != null && !partition.getMountPath().isEmpty()) {
						volumes.add(partition.getMountPath());
					} else if (mountDisksRequestDto.isCheckAllPartitionsMounted() && !partitionType.startsWith(LINUX_SWAP_PARTITION_TYPE)) {
						// Returning here discards any mount paths collected so far.
						return new DiskMountResponse(true, Lang.get("services.rts.diskmount.failure.partition.not.mount"));
					}
				}
			}

			return new DiskMountResponse(volumes);
		} catch (Throwable t) {
			alerter.error(t);
			String reason = null;

			// Only an exact match on the connection-failed text gets the agent-specific message;
			// otherwise the throwable's own message is returned.
			if (CONNECTION_FAILED.equals(t.getMessage())) {
				reason = getConnectionErrorMessage(context, agentContext, "services.rts.diskmount.failure.connection");
			}

			return new DiskMountResponse(true, reason == null ? t.getMessage() : reason);
		}
	}

	/**
	 * Method that closes the disk mount session.
	 * 
	 * @param context
	 *            contains session specific information.
	 * @throws RtsItemRecoveryServiceException
	 */
	public void closeSession(DiskMountSessionContext context) throws RtsItemRecoveryServiceException {
		// A context without a session is accepted; the closed event is raised only if closing did
		// not throw.
		try {
			if (context.getVirtualMountSession() != null) {
				context.getVirtualMountSession().close();
			}
			alerter.eventInfo(EventConstants.SOURCE.RTS, new DiskMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));
		} catch (Throwable t) {
			throw new RtsItemRecoveryServiceException(t);
		} finally {
			// Runs whether closing succeeded or failed.
			unlockResources(context);
		}
	}

	/**
	 * The locks are put in the context before the assertion, so they are recorded even when
	 * assertLocked throws.
	 */
	private void lockSavepoint(AbstractSessionContext context, BackupObject backupObject, Savepoint sp, LockOwner lockOwner)
			throws BackupServiceException, LockServiceException {
		LockContainer locks = backupService.lockSavepointForProcessing(sp, backupObject, lockOwner, false, false,
				LockingConstants.LOCK_REASON.GRANULAR_RECOVERY);
		context.setLocks(locks);
		LockUtils.assertLocked(locks);
	}

	private void lockTransporter(AbstractSessionContext context, TransporterHost transporter, BackupObject backupObject, LockOwner lockOwner)
			throws ItemRecoveryServiceException {
		// Asks for a load of one GENERIC_TASK on the given transporter, keyed by its id.
		Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
		mapLoad.put(transporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));

		StopListener transportLoadStopListener = new DefaultStopListener() {
			@Override
			public boolean isStopped() {
				// Never reports stopped, so this listener never cancels the load request.
				return false;
			}
		};

		AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad, 11,
				transportLoadStopListener, new RequestDescription(Lang.get("services.flr.transporter.load.title", backupObject.getName()),
						backupObject.getId()),
				false);

		AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

		// Any result other than SATISFIED fails the mount with a transporter-load message.
		if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
			throw new ItemRecoveryServiceException(Lang.get("services.rts.diskmount.failure.transporter.load", transporter.getName()));
		}

		// The granted request id is stored in the context.
		context.setTransporterLoadRequestId(loadResponse.getRequestId());
		alerter.l7info("services.flr.transporter.load.satisfied", context.getTransporterLoadRequestId());
	}
}
