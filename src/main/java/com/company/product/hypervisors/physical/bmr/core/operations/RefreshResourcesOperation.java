/*
 * Refreshes the backup repository that holds a recovery's backup object. run resolves the object
 * and its repository, confirms the repository is attached, and then runs a silent synchronous
 * discovery on it. Attachment and discovery failures are stored as the RecoveryInfo's last event
 * before a BareMetalRecoveryServiceException is thrown, so the cause stays readable from the
 * recovery state. That cause is a detach error from checkAttached, a transporter-unavailable
 * error, or a generic repository update alarm.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError1;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError5;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError8;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateFailedAlarm;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RefreshResourcesOperation {
	@Autowired
	private BackupService backupService;

	@Autowired
	private BackupObjectService backupObjectService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private EventRenderingService eventRenderingService;

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	public void run(RecoveryInfo recoveryInfo) throws BackupServiceException, BackupObjectServiceException, BareMetalRecoveryServiceException {
		BackupObject backupObject = InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
		// The repository is reattached from the object's reference before its name and state are
		// read.
		BackupRepository backupRepository = gr.reattach(backupObject.getRepository());

		alerter.l7info("physical.bmr.refresh.repository", recoveryInfo.getSessionUuid(), backupRepository.getName());

		// The attachment check runs before discovery, so a detached repository fails with its own
		// event and discovery is never started.
		checkAttached(EventConstants.ACTIVITY.RECOVER_BACKUP, backupObject, backupRepository, recoveryInfo);

		try {
			backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(backupRepository));
		} catch (Exception e) {
			// Discovery reports an unavailable transporter through the suffix of the exception
			// message. That case gets a recovery-specific event naming the first transporter of
			// the backup object; any other exception becomes a repository update alarm.
			if (e instanceof BackupServiceException && e.getMessage().endsWith(REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE.name())) {
				TransporterHost sTransporterHost = (TransporterHost) backupObjectService.getTransporter(backupObject).toArray()[0]; 
				recoveryInfo.setLastEvent(new BmrEventError1(backupRepository, 
						sTransporterHost, 
						backupObject, 
						describe(EventConstants.ACTIVITY.RECOVER_BACKUP, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(backupObject))));
			} else {
				recoveryInfo.setLastEvent(new BackupRepositoryUpdateFailedAlarm(backupRepository, e));
			}
			// Both branches wrap the original exception, so the recovery fails only after its last
			// event has been set.
			throw new BareMetalRecoveryServiceException(e);
		}
	}

	/**
	 * Checks if backup repository is attached; sets the corresponding event and throws if it is not
	 * @throws BareMetalRecoveryServiceException 
	 */
	private boolean checkAttached(EventConstants.ACTIVITY activity, Identifiable sourceItem, BackupRepository repository, RecoveryInfo recoveryInfo) throws BareMetalRecoveryServiceException {
		// The check is skipped when the repository's transporter host was powered off
		// automatically, so such a repository passes whatever its attached flag says.
		if (repository.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
			return true;
		}
		if (!repository.getStateInfo().getAttached()) {
			// Detachment by the user and any other detachment produce different events, and the
			// latter also carries the stored detach reason. The exception message is then taken
			// from the event just set.
			if (repository.getStateInfo().isDetachedByUser()) {
				recoveryInfo.setLastEvent(new BmrEventError8(sourceItem, repository, describe(activity, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(sourceItem))));
			} else {
				recoveryInfo.setLastEvent(new BmrEventError5(sourceItem, repository, describe(activity, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(sourceItem)), repository.getStateInfo().getDetachReason()));
			}
			throw new BareMetalRecoveryServiceException(recoveryInfo.getLastEvent().getDescription());
		}
		return true;
	}

	/**
	 * Builds the job-type descriptor embedded in the events above, from the activity, the
	 * hypervisor type and the source vid.
	 */
	protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
		return eventRenderingService.describe(activity, hvType, sourceVid);
	}
}
