/*
 * Spring service in front of the NAS discovery operations. Create, update and rollback go to
 * ManageDiscoveryItemOperation. Refreshing one or all discovery items runs inline or is queued on
 * TaskExecutorService, and file-share refresh goes to RefreshNasFileShareOperation. Create,
 * update, rollback and both item-refresh paths wrap any Throwable in NasDiscoveryServiceException,
 * while remove, canRemove and orphan refresh let exceptions pass through unchanged. As a
 * ConfigurationInfoIntegration it also reports discovery item and backup counts through
 * GenericResolver and BackupObjectService.
 */
package com.company.product.hypervisors.nas.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RefreshNasFileShareOperation;
import com.company.product.hypervisors.nas.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NasDiscoveryService implements ConfigurationInfoIntegration {
	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
	@Autowired
	private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
	@Autowired
	RefreshNasFileShareOperation refreshNasFileShareOperation;

	@Autowired
	private BackupObjectService backupObjectService;
	@Autowired
	private GenericResolver gr;

	/**
	 * Catching Throwable means Errors are wrapped too, so callers only ever see
	 * NasDiscoveryServiceException.
	 */
	public NasDiscoveryItem create(CreateNasDiscoveryItemRequest request) throws NasDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.create(request);
		} catch (Throwable t) {
			throw new NasDiscoveryServiceException(t);
		}
	}

	public NasDiscoveryItem update(UpdateNasDiscoveryItemRequest request) throws NasDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.update(request);
		} catch (Throwable t) {
			throw new NasDiscoveryServiceException(t);
		}

	}

	/**
	 * When the request is async, the caller returns once the closure is queued, and the result is
	 * reported only through request.success() or request.failure(); failures inside the queued
	 * task never reach the outer catch. Synchronous runs stay on the caller's thread, and their
	 * failures are wrapped.
	 */
	public void refresh(RefreshDiscoveryItemRequest request) throws NasDiscoveryServiceException {
		try {
			if(request.isAsync()) {
				enqueue("nas.services.inventory.task.discovery", factory -> {
					try {
						refreshDiscoveryItemOperation.run(request);
						// Reached only if run() returned without throwing; otherwise failure()
						// gets the Throwable.
						request.success();
					} catch (Throwable t1) {
						request.failure(t1);
					}
				});
			} else
				refreshDiscoveryItemOperation.run(request);
		} catch (Throwable t) {
			throw new NasDiscoveryServiceException(t);
		}
	}

	/**
	 * Returns gr.reattach(fileShare) rather than the argument itself. Only Exception is caught
	 * here, so Errors propagate unwrapped, unlike the other entry points.
	 */
	public NasFileShare refresh(NasFileShare fileShare, StopListener stopListener) throws NasDiscoveryServiceException {
		try {
			refreshNasFileShareOperation.run(new RefreshNasFileShareRequest(fileShare, stopListener));

			return gr.reattach(fileShare);
		} catch (Exception e) {
			throw new NasDiscoveryServiceException(e);
		}
	}

	public void rollback(NasDiscoveryItem di) throws NasDiscoveryServiceException {
		try {
			manageDiscoveryItemOperation.rollback(di);
		} catch (Throwable t) {
			throw new NasDiscoveryServiceException(t);
		}
	}

	/**
	 * Uses the same async/sync split as the single-item refresh, under its own task-name key.
	 */
	public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws NasDiscoveryServiceException {
		try {
			if(request.isAsync()) {
				enqueue("nas.services.inventory.task.discovery.all", factory -> {
					try {
						refreshAllDiscoveryItemsOperation.run(request);
						request.success();
					} catch (Throwable t1) {
						request.failure(t1);
					}
				});
			} else
				refreshAllDiscoveryItemsOperation.run(request);
		} catch (Throwable t) {
			throw new NasDiscoveryServiceException(t);
		}
	}

	/**
	 * The operation's HypervisorDiscoveryServiceException is passed through without being wrapped,
	 * as in remove.
	 */
	public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		return removeDiscoveryItemOperation.canRun(discoveryItem);
	}

	public void remove(NasDiscoveryItem di) throws HypervisorDiscoveryServiceException {
		removeDiscoveryItemOperation.run(di);
	}

	/**
	 * Looks up the localized task name for the key through Lang and queues the closure with a
	 * BasicAccountInfo created at call time; neither caller uses the closure's factory argument.
	 */
	private void enqueue(String taskNameKey, TaskClosure closure) {
		taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}

	/**
	 * True once at least one discovery item exists whose creation is not pending; the read-only
	 * transaction covers the getAll query inside getDiscoveryItemCount.
	 */
	@Override
	@Transactional(readOnly = true)
	public boolean isConfigured() {
		return getDiscoveryItemCount() > 0;
	}

	/**
	 * Checked exceptions are rethrown as RuntimeException because this override declares none.
	 */
	@Override
	public long getBackupCount() {
		try {
			return backupObjectService.getCountByHvType(CommonConstants.HvType.NAS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long getDiscoveryItemCount() {
		// Counts in memory: loads every NasDiscoveryItem and skips those whose change status
		// reports a pending create. For example, 3 items with one pending creation give 2.
		long count = 0;
		List<NasDiscoveryItem> allDi = gr.getAll(NasDiscoveryItem.class);

		for(NasDiscoveryItem di : allDi)
			if(!di.getStateInfo().getChangeStatus().createIsPending())
				count++;

		return count;
	}

	@Override
	public long getReplicaCount() {
		// Always 0 for this service.
		return 0;
	}

	/**
	 * Delegates directly; exceptions from the operation are not wrapped again here.
	 */
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NasDiscoveryServiceException {
		refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
	}
}
