/*
 * Spring service that delegates each AWS discovery call to one injected operation or service:
 * account create, update, rollback and removal, refreshes, EC2 instance and AMI queries, power
 * changes and destruction. Most methods wrap any Throwable in AwsDiscoveryServiceException. The
 * remove, destroy, power-state, listing and accounting calls pass exceptions from their operations
 * through unchanged. Async refreshes are queued on the task executor and report through callbacks
 * on the request. The ConfigurationInfoIntegration counts come from the DAO, the backup object
 * service and the resolver.
 */
package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.DestroyInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.dao.AwsDiscoveryDao;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.ChangeInstancePowerStateOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.DestroyAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.DestroyInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.GetEc2InstancesOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshAmiOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstancePowerStateOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RemoveDiscoveryItemRegionCheckOperation;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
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

/**
 * Entry point of the AWS discovery: accounts, their refreshes and the EC2 instances and AMIs
 * found in them. Every method wraps failures of the operations it runs in
 * AwsDiscoveryServiceException, except the remove checks, which pass
 * HypervisorDiscoveryServiceException through.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AwsDiscoveryService implements ConfigurationInfoIntegration {

	/**
	 * Used only by enqueue to run async refreshes.
	 */
	@Autowired private TaskExecutorService taskExecutorService;
	/**
	 * Used to reattach refreshed entities, resolve items by vid and count AMIs.
	 */
	@Autowired private GenericResolver gr;
	@Autowired private AwsDiscoveryDao awsDiscoveryDao;
	@Autowired private BackupObjectService backupObjectService;
	@Autowired private Ec2InstanceService ec2InstanceService;
	@Autowired private AmiService amiService;
	@Autowired private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
	@Autowired private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
	@Autowired private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
	@Autowired private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
	@Autowired private RemoveDiscoveryItemRegionCheckOperation removeDiscoveryItemRegionCheckOperation;
	@Autowired private RefreshAmiOperation refreshAmiOperation;
	@Autowired private RefreshInstanceOperation refreshInstanceOperation;
	@Autowired private RefreshInstancePowerStateOperation refreshInstancePowerStateOperation;
	@Autowired private ChangeInstancePowerStateOperation changeInstancePowerStateOperation;
	@Autowired private DestroyInstanceOperation destroyInstanceOperation;
	@Autowired private DestroyAmiOperation destroyAmiOperation;
	@Autowired private GetEc2InstancesOperation getEc2InstancesOperation;
	@Autowired private AccountAmiOperation accountAmiOperation;
	@Autowired private AccountSavepointOperation accountSavepointOperation;

	public AwsDiscoveryItem create(CreateAwsDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
		// Catching Throwable means errors, not just exceptions, are also rethrown as
		// AwsDiscoveryServiceException.
		try {
			return manageDiscoveryItemOperation.create(request);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public AwsDiscoveryItem update(UpdateAwsDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.update(request);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public void rollback(AwsDiscoveryItem di) throws AwsDiscoveryServiceException {
		try {
			// Hands the item back to the manage operation to undo an unsaved edit; failures are
			// wrapped like create and update.
			manageDiscoveryItemOperation.rollback(di);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	/**
	 * Reports whether removal may run through the returned response rather than by throwing;
	 * exceptions from the operation are not wrapped.
	 */
	public OperationCheckResponse canRemove(AwsDiscoveryItem di) throws HypervisorDiscoveryServiceException {
		return removeDiscoveryItemOperation.canRun(di);
	}

	/**
	 * Uses a separate operation that checks a single region instead of the whole account.
	 */
	public OperationCheckResponse canRemove(Region region) throws HypervisorDiscoveryServiceException {
		return removeDiscoveryItemRegionCheckOperation.run(region);
	}

	public void remove(AwsDiscoveryItem di) throws HypervisorDiscoveryServiceException {
		// Runs the removal with no wrapping, so the caller sees
		// HypervisorDiscoveryServiceException directly.
		removeDiscoveryItemOperation.run(di);
	}

	/**
	 * An async request reports its outcome only through request.success() or request.failure();
	 * only a failure to enqueue reaches the caller.
	 */
	public void refresh(RefreshDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
		try {
			// In the async branch, errors inside the queued closure go only to request.failure. In
			// the sync branch, errors are wrapped and thrown, and neither callback is called by
			// this code.
			if (request.isAsync()) {
				// The task name is resolved through Lang.get when the task is queued.
				enqueue("aws.services.inventory.task.discovery", factory -> {
					try {
						refreshDiscoveryItemOperation.run(request);
						request.success();
					} catch (Throwable t1) {
						request.failure(t1);
					}
				});
			} else {
				refreshDiscoveryItemOperation.run(request);
			}
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public void refreshAll(RefreshAllDiscoveryItemsRequest request) throws AwsDiscoveryServiceException {
		try {
			if (request.isAsync()) {
				// Same async and sync contract as the single-item refresh, under a different task
				// name key.
				enqueue("aws.services.inventory.task.discovery.all", factory -> {
					try {
						refreshAllDiscoveryItemsOperation.run(request);
						request.success();
					} catch (Throwable t1) {
						request.failure(t1);
					}
				});
			} else {
				refreshAllDiscoveryItemsOperation.run(request);
			}
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AwsDiscoveryServiceException {
		// No wrapping here; any AwsDiscoveryServiceException comes from the operation itself.
		refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
	}

	/**
	 * Returns the stored AMI as it is after the refresh.
	 */
	public Ami refresh(Ami ami, StopListener stopListener) throws AwsDiscoveryServiceException {
		try {
			// The refresh runs before reattach, so the returned entity reflects the refreshed
			// state rather than the passed-in copy.
			refreshAmiOperation.run(new RefreshAmiRequest(ami, stopListener));
			return gr.reattach(ami);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	/**
	 * Returns the stored instance as it is after the refresh.
	 */
	public Ec2Instance refresh(Ec2Instance ec2Instance, StopListener stopListener) throws AwsDiscoveryServiceException {
		try {
			// Same order as the AMI refresh: run the operation, then reattach the instance.
			refreshInstanceOperation.run(new RefreshInstanceRequest(ec2Instance, stopListener));
			return gr.reattach(ec2Instance);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public boolean exists(Ec2Instance ec2Instance) throws AwsDiscoveryServiceException {
		try {
			return ec2InstanceService.exists(ec2Instance);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public boolean exists(Ami ami) throws AwsDiscoveryServiceException {
		try {
			return amiService.exists(ami);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public boolean isRunning(Ec2Instance ec2Instance) throws AwsDiscoveryServiceException {
		try {
			// A failure in the check is wrapped and thrown rather than returned as false.
			return ec2InstanceService.isRunning(ec2Instance);
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	public void destroyInstance(DestroyInstanceRequest request) throws AwsDiscoveryServiceException {
		// From here to accountSavepoints, calls are not wrapped; exceptions thrown by the
		// operations reach the caller unchanged.
		destroyInstanceOperation.run(request);
	}

	public void destroyAmi(DestroyAmiRequest request) throws AwsDiscoveryServiceException {
		destroyAmiOperation.run(request);
	}

	public void changeVmPowerState(ChangeVmPowerStateRequest request) throws AwsDiscoveryServiceException {
		changeInstancePowerStateOperation.run(request);
	}

	public void refreshInstancePowerState(Ec2Instance ec2Instance) throws AwsDiscoveryServiceException {
		refreshInstancePowerStateOperation.run(ec2Instance);
	}

	public List<Ec2Instance> getEc2Instances(GetVirtualMachinesRequest request) throws AwsDiscoveryServiceException {
		return getEc2InstancesOperation.run(request);
	}

	public AccountAmiResponse accountAmi(AccountAmiRequest request) throws AwsDiscoveryServiceException {
		return accountAmiOperation.run(request);
	}

	public void accountSavepoints(AccountSavepointsRequest request) throws AwsDiscoveryServiceException {
		accountSavepointOperation.run(request);
	}

	/**
	 * Runs in a read-only transaction; failures in the count are wrapped.
	 */
	@Transactional(readOnly = true)
	public int getTotalNumberOfDiscoveredEc2Instances() throws AwsDiscoveryServiceException {
		try {
			return ec2InstanceService.getDiscoveredInstanceCount();
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	/**
	 * The name of the account that holds the inventory item with the given vid.
	 */
	@Transactional(readOnly = true)
	public String getAwsAccountName(String vid) throws AwsDiscoveryServiceException {
		try {
			// An unknown vid fails in getExisting, and an item that is not DiscoveryItemAware
			// fails the cast; both reach the caller as AwsDiscoveryServiceException.
			Identifiable item = InventoryUtils.getExisting(gr, vid);
			return ((DiscoveryItemAware<?>) item).getDiscoveryItem().getName();
		} catch (Throwable t) {
			throw new AwsDiscoveryServiceException(t);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isConfigured() {
		// Configured as soon as at least one discovery item exists.
		return getDiscoveryItemCount() > 0;
	}

	@Override
	public long getBackupCount() {
		try {
			// Checked exceptions are rethrown unchecked, so this method declares none.
			return backupObjectService.getCountByHvType(CommonConstants.HvType.AWS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public long getDiscoveryItemCount() {
		// Not wrapped; any runtime exception from the DAO propagates.
		return awsDiscoveryDao.getDiscoveredItemCount();
	}

	/**
	 * Replicas of EC2 instances are kept as AMIs.
	 */
	@Override
	@Transactional(readOnly = true)
	public long getReplicaCount() {
		// Counts every stored Ami entity, whatever its source.
		return gr.getInstanceCount(Ami.class);
	}

	private void enqueue(String taskNameKey, final TaskClosure closure) {
		// The account info is created when the task is queued, not when it runs.
		taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}
}
