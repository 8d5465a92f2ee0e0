/*
 * Shared base for item-recovery session services: it builds the universal plugin's repository
 * service, reserves and releases the backup resources a session needs, refreshes a repository, and
 * resolves agent credentials. lockResources stores the merged lock container and the transporter
 * load request id on the session context. unlockResources reads those same two context fields back
 * to undo them, so the two are meant to be called as a pair around the session's work. Subclasses
 * reach the injected services through protected fields.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@SuppressWarnings("Duplicates")
public class CommonSessionService {
   /**
    * Alerter for session messages, returned by getAlerter and used for the load and error logs
    * here; alerterDump is only handed to the plugin log service.
    */
   @Autowired
   @Qualifier("AlerterFlr")
   protected Alerter alerter;

   @Autowired
   @Qualifier("AlerterDump")
   private Alerter alerterDump;

   @Autowired
   protected PluginService pluginService;
   
   @Autowired
   protected GenericResolver gr;
   
   @Autowired
   protected BackupService backupService;

   @Autowired
   protected TransporterService transporterService;

   @Autowired
   protected VolatileObjectService volatileObjectService;

   /**
    * Passed as the wait limit of the non-job transporter load request. When it runs out, the
    * response is TIMED_OUT and lockResources fails with the load-full message.
    */
   protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;

   protected Alerter getAlerter() {
   	return alerter;
   }
   
   /**
    * Creates a new UniversalPlugin instance on every call, logging through both alerters, and
    * returns its backup repository service; nothing is cached between calls.
    */
   protected RepositoryService getPluginRepositoryService() throws PluginServiceException {
   	PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(getAlerter(), alerterDump);
   	UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
   	return plugin.getBackupRepositoryService();
   }

	/**
	 * Lock savepoint, proxyTransporter (if any), and transporter load.
    *
    * @param transporterId - primary transporter
    * @param proxyTransporter - might be null
	 */
	protected void lockResources(AbstractSessionContext context, Long transporterId, @N TransporterHost proxyTransporter,
								 BackupObject backupObject, Savepoint sp, LockOwner lockOwner)
					throws ItemRecoveryServiceException, BackupServiceException, LockServiceException, TransporterServiceException {

		// Locks the savepoint for granular recovery. The container is put on the context before
		// the assert, so unlockResources can still release whatever was obtained if the assert
		// throws.
		LockContainer locks = backupService.lockSavepointForProcessing(sp, backupObject, lockOwner, false, false,
										LockingConstants.LOCK_REASON.GRANULAR_RECOVERY);
		context.setLocks(locks);
		LockUtils.assertLocked(locks);

		if (proxyTransporter != null) {
			LockTransporterForProcessingRequest lockRequest = new LockTransporterForProcessingRequest(proxyTransporter, lockOwner,
					LockingConstants.LOCK_REASON.GRANULAR_RECOVERY, false, true,false);
			LockContainer proxyTransporterLockContainer = transporterService.lockTransporterForProcessing(lockRequest);
			// Only the proxy locks that succeeded are merged into the savepoint locks, and the
			// result is stored before asserting, so a failed proxy lock still leaves the savepoint
			// lock releasable.
			locks = LockContainer.mergeSuccessfulLocks(locks, proxyTransporterLockContainer);
			context.setLocks(locks);
			LockUtils.assertLocked(proxyTransporterLockContainer); // throws if no locks
		}

		// Request transporter load
		Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
		// Each transporter asks for one GENERIC_TASK slot. If the proxy has the same id as the
		// primary, the second put replaces the first and only one slot is requested.
		mapLoad.put(transporterId, new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));
		if (proxyTransporter != null) {
			mapLoad.put(proxyTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));
		}
      // This listener never reports stopped, so the load request ends only by being satisfied,
      // timing out or returning another result.
      StopListener transportLoadStopListener =  new DefaultStopListener() {
         @Override
         public boolean isStopped() {
            return false;
         }
      };

		AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad,
				TRANSPORTER_LOAD_TIMEOUT,
            transportLoadStopListener,
				new RequestDescription(Lang.get("services.flr.transporter.load.title", backupObject.getName()),
										backupObject.getId()), true);
		AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);
		// TIMED_OUT gets a message naming the busy transporter, and any other result except
		// SATISFIED fails with the raw result in the message. In both cases the locks already set
		// on the context stay there.
		if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
			String message = Lang.get("services.flr.transporter.load.full", getTransporterName(proxyTransporter, transporterId));
			throw new ItemRecoveryServiceException(message);
		} else if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
			String message = Lang.get("services.flr.transporter.load.not.satisfied", loadResponse.getResult());
			throw new ItemRecoveryServiceException(message);
		}
		// unlockResources later uses this request id to remove the load.
		context.setTransporterLoadRequestId(loadResponse.getRequestId());
		alerter.l7info("services.flr.transporter.load.satisfied", context.getTransporterLoadRequestId());

	}

	/** @return name of the transporter or proxy transporter's host name */
	private String getTransporterName(@N TransporterHost proxyTransporter, Long transporterId) {
		// Prefers the proxy's name. Otherwise it loads the primary host by id and falls back to
		// the localized not-available text when the host no longer exists.
		if (proxyTransporter != null) {
			return proxyTransporter.getName();
		}
		TransporterHost transporterHost = gr.get(TransporterHost.class, transporterId);
		return transporterHost != null ? transporterHost.getName() : Lang.get("common.na");
	}

	/**
	 * Undoes lockResources from the fields it stored on the context. It removes the transporter
	 * load when a request id is set, and releases locks only for BACKUP_OBJECT targets that hold a
	 * lock container. Each step checks its own field, so it also works after a lockResources that
	 * stopped partway.
	 */
	protected <T extends AbstractSessionContext> void unlockResources(T state) {
		if (state.getTransporterLoadRequestId() != null) {
			transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(state.getTransporterLoadRequestId()));
			alerter.l7info("services.flr.transporter.load.removed", state.getTransporterLoadRequestId());
		}
		if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(state.getTargetType())) {
			if (state.getLocks() != null) {
				backupService.unlockBackupResources(state.getLocks());
			}
		}
	}

	/**
	 * Runs a silent synchronous refresh of a backup object's repository; other target types and
	 * missing objects do nothing. The repository is reattached before discovery, and every
	 * Throwable is logged and swallowed, so the caller never sees a refresh failure.
	 */
	protected void runRepositoryRefresh(ResourceConstants.TYPE targetType, long targetId) {
		try {
			if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(targetType)) {
				BackupObject bo = gr.get(BackupObject.class, targetId);
				if (bo != null) {
					BackupRepository br = gr.reattach(bo.getRepository());
					backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(br));
				}
			}
		} catch (Throwable t) {
			// failures are only logged
			alerter.error(t);
		}
	}

	@NN
	protected Credential getCredential(@NN AgentSessionContext context) {
		// Builds the plugin credential for the agent's single IP address from the session's
		// credential DTO.
		CredentialDto cred = context.getCredential();

		// get the credentials
		String username = cred.getUsername();
		String privateKey = cred.getPrivateKey();
		String password = cred.getPassword();

		// When the DTO password equals this marker, the username, key and password are all reread
		// from the stored Credential entity with the DTO's id, replacing the DTO values.
		if ("$FAKE_PASSWORD$".equals(password)) {
			com.company.product.services.credential.core.model.Credential credential = gr.get(com.company.product.services.credential.core.model.Credential.class, cred.getId());
			username = credential.getUsername();
			privateKey = credential.getPrivateKey();
			password = credential.getPassword();
		}

		// set the credentials to the plugin credential object
		String ipAddress = context.getIpAddress();
		List<String> ipAddresses = Collections.singletonList(ipAddress);

		// PASSWORD and MASTER_PASSWORD types give a username/password credential; every other type
		// also carries the private key.
		if (cred.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD || cred.getType() == ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD) {
			return new Credential(ipAddresses, username, password);
		}
		return new Credential(ipAddresses, username, privateKey, password);
	}

}
